/*
 * Tags failed TeamCity builds in a date window by matching their errors against known issues
 * tracked on GitHub. The action first loads failed builds, pins unpinned ones that already carry
 * an "issue-" tag, and fills problem and test-failure details into builds that have no tags at
 * all. Only those untagged builds go on to the tagger, which shares one GitHub client with the
 * known-issue provider. Pinning and tagging both run in GPars parallel pools, so the HTTP client
 * and the tagger are called from several threads at once.
 */
package org.gradle.ci.tagging.tasks

import groovyx.gpars.GParsPool
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.ci.github.DefaultGitHubIssuesClient
import org.gradle.ci.github.GitHubAuthentication
import org.gradle.ci.github.GitHubIssuesClient
import org.gradle.ci.tagging.TeamCityBuildErrorAnalyzer
import org.gradle.ci.tagging.TeamCityCredentials
import org.gradle.ci.tagging.TeamCityFailedBuildTagger
import org.gradle.ci.tagging.flaky.GitHubKnownIssuesProvider
import org.gradle.ci.tagging.flaky.InvalidFailureErrorAnalyzer
import org.gradle.ci.tagging.flaky.KnownFlakyTestProvider
import org.gradle.ci.teamcity.DefaultTeamCityHttpClient
import org.gradle.ci.teamcity.TeamCityProject
import org.gradle.ci.teamcity.model.TeamCityBuild

class TagTeamCityBuildsFromKnownInvalidFailures extends DefaultTask {

    @Input
    TeamCityCredentials teamCityCredentials

    @Input
    GitHubAuthentication githubAuthentication

    @Input
    TeamCityProject teamCityProject

    @Input
    Date from

    @Input
    Date to

    @Input
    Integer maxCount = 9999

    @TaskAction
    void doTagging() {
        logger.quiet("loading latest failed builds information...")
        def teamCityHttpClient = new DefaultTeamCityHttpClient(teamCityCredentials)
        // The builds returned here already carry loaded problems and test errors, and include only
        // untagged builds.
        List<TeamCityBuild> failedTcBuilds = getFailedBuildsToTag(teamCityHttpClient)

        GitHubIssuesClient gitHubIssuesClient = new DefaultGitHubIssuesClient(githubAuthentication)
        KnownFlakyTestProvider issuesProvider = new GitHubKnownIssuesProvider(gitHubIssuesClient)
        TeamCityBuildErrorAnalyzer errorAnalyzer = new InvalidFailureErrorAnalyzer(issuesProvider)
        TeamCityFailedBuildTagger tagger = new TeamCityFailedBuildTagger(teamCityCredentials, errorAnalyzer, gitHubIssuesClient)
        GParsPool.withPool {
            failedTcBuilds.eachParallel { TeamCityBuild failedTcBuild ->
                tagger.tag(failedTcBuild)
            }
        }
    }

    private List<TeamCityBuild> getFailedBuildsToTag(DefaultTeamCityHttpClient teamCityHttpClient) {
        List<TeamCityBuild> failedTcBuilds = teamCityHttpClient.getFailedBuildsBetween(teamCityProject, from, to, maxCount)
        // A build needs pinning when it is unpinned and any tag starts with "issue-". Because it
        // has a tag, the next filter drops it, so it is pinned but never re-tagged.
        def unpinnedBuildsWithIssue = failedTcBuilds.findAll { !it.pinned && it.tags.find { tag -> tag.startsWith("issue-") } != null }
        // Reassignment keeps only builds with no tags; every later step works on this narrowed
        // list.
        failedTcBuilds = failedTcBuilds.findAll { it.tags.empty }

        logger.quiet("found '${unpinnedBuildsWithIssue.size()}' failed builds that require pinning since $from")
        logger.quiet("found '${failedTcBuilds.size()}' failed builds that require processing since $from")

        GParsPool.withPool {
            unpinnedBuildsWithIssue.eachParallel { TeamCityBuild tcBuild ->
                String issueTag = tcBuild.tags.find { tag -> tag.startsWith("issue-") }
                logger.quiet("${tcBuild.buildId} will be pinned for known issue $issueTag")
                // The pin note uses the suffix of the first "issue-" tag, so a tag "issue-123"
                // contributes 123.
                teamCityHttpClient.pinBuild(tcBuild, "Known issue: https://tracker.example/issues/${issueTag.substring("issue-".length())}")
            }
        }

        GParsPool.withPool {
            failedTcBuilds.eachParallel { TeamCityBuild tcBuild ->
                List problems = teamCityHttpClient.getBuildDetails(tcBuild.buildId)
                tcBuild.problems.addAll(problems)
                // A failed test-details request is only logged, and the build is still returned
                // with its problems. An exception from getBuildDetails is not caught here and
                // propagates out of the pool.
                try {
                    List testErrors = teamCityHttpClient.getTestFailures(tcBuild.buildId, true)
                    tcBuild.testErrors.addAll(testErrors)
                } catch (IOException iox) {
                    logger.quiet("Error while loading test details for build ${tcBuild.buildId}: ${iox.message}")
                }
                logger.info("loaded test details for ${tcBuild.buildId}")
            }
        }
        // Returns the same build objects, now filled with details by the loop above.
        failedTcBuilds
    }
}
