/*
 * Runs the ci-health tagging and issue-filing tasks end to end against local TeamCity and GitHub
 * HTTP servers seeded from JSON files, and also checks the TeamCity and GitHub clients and the
 * auth helpers directly. Before every feature, setup parses the seed files again and starts new
 * servers, so each feature begins from the same data. Within one feature, writes from one run stay
 * visible to later runs. The code under test finds the servers through system properties.
 * Assertions read server state through build() and issues() instead of calling the APIs again.
 */
package org.gradle.ci

import groovy.json.JsonSlurper
import org.gradle.api.Project
import org.gradle.ci.common.Credentials
import org.gradle.ci.common.model.GitHubIssue
import org.gradle.ci.github.DefaultGitHubIssuesClient
import org.gradle.ci.github.GitHubAccess
import org.gradle.ci.github.GitHubAuthentication
import org.gradle.ci.tagging.TeamCityCredentials
import org.gradle.ci.teamcity.BuildStatus
import org.gradle.ci.teamcity.DefaultTeamCityHttpClient
import org.gradle.ci.teamcity.TeamCityHttpClient
import org.gradle.ci.teamcity.TeamCityProject
import spock.lang.Specification
import standin.GitHubServer
import standin.Gradle
import standin.TeamCityServer

class JobsTest extends Specification {
    TeamCityServer teamCity
    GitHubServer gitHub

    def setup() {
        // The seed paths are resolved against the working directory, so the specification must run
        // from a directory next to stubs, such as the ci-health project directory.
        teamCity = new TeamCityServer(new JsonSlurper().parse(new File('../stubs/teamcity-data.json')) as Map).start()
        gitHub = new GitHubServer(new JsonSlurper().parse(new File('../stubs/github-issues.json')) as Map).start()
        System.setProperty('teamcity.url', teamCity.url)
        System.setProperty('github.api.url', gitHub.url)
        // teamcity.version makes tagging behave as if it runs inside TeamCity; one feature clears
        // it to reach the skip path, and the next setup sets it again.
        System.setProperty('teamcity.version', '1')
    }

    /**
     * Spock runs cleanup after failing features too, so no server keeps running into the next
     * feature.
     */
    def cleanup() {
        teamCity.stop()
        gitHub.stop()
    }

    /**
     * The base plugin and both tagging plugins, plus GitHub credentials, come before the caller's
     * -P properties and task names.
     */
    private static Project run(String... args) {
        Gradle.run(['--apply', 'org.gradle.ci.common.plugin.CiHealthBasePlugin',
                    '--apply', 'org.gradle.ci.tagging.plugin.TagSingleBuildPlugin',
                    '--apply', 'org.gradle.ci.tagging.plugin.TagAllBuildsPlugin', '-PgithubUsername=ci', '-PgithubToken=secret'] + (args as List))
    }

    /**
     * The found map is changed in place: tasks write tags and pins into it, and a given: block can
     * edit it before a run.
     */
    private Map build(int id) {
        teamCity.data.builds.find { it.id == id } as Map
    }

    /**
     * Issues that the GitHub server creates are appended to this list, so it holds them in
     * creation order.
     */
    private List<Map> issues() {
        gitHub.issues['gradle/gradle-private']
    }

    /**
     * Only a TeamCity password is given, so the assertions expect the username to fall back to
     * guest and the GitHub token to an empty string.
     */
    def "base plugin exposes credentials and token as extra properties"() {
        when:
        Project project = Gradle.run(['--apply', 'org.gradle.ci.common.plugin.CiHealthBasePlugin', '-PteamCityPassword=pw'])

        then:
        project.teamCityUsername == 'guest'
        project.teamCityCredentials.password == 'pw'
        project.githubToken == ''
    }

    /**
     * The build id is passed here as teamCityBuildId; later features pass buildId, so both
     * spellings must work.
     */
    def "tagBuild tags a known flaky failure and comments on its issue"() {
        when:
        run('-PteamCityBuildId=100', 'tagBuild')

        then:
        build(100).tags == ['flaky', 'issue-1', 'auto']
        issues().find { it.number == 1 }.comments.size() == 1
    }

    /**
     * Build 100 is first moved to a feature branch, where it is still tagged but gets no comment.
     * Clearing teamcity.version makes the run for 102 skip, so 102 stays untagged unless the JVM
     * itself runs under TeamCity, which the TEAMCITY_VERSION check allows.
     */
    def "tagBuild does not comment outside master and release, and is skipped outside TeamCity"() {
        given:
        build(100).branchName = 'feature'

        when:
        run('-PbuildId=100', 'tagBuild')
        System.clearProperty('teamcity.version')
        run('-PbuildId=102', 'tagBuild')

        then:
        build(100).tags == ['flaky', 'issue-1', 'auto']
        issues().find { it.number == 1 }.comments.empty
        build(102).tags == (System.getenv('TEAMCITY_VERSION') == null ? [] : ['requires-investigation', 'auto'])
    }

    /**
     * Build 99 is never passed to the task, yet it ends up tagged valid. It is the previous build
     * of 101 (see the client feature), so tagging 101 also tags it.
     */
    def "tagBuild decides valid, requires-investigation, environment and stage branch"() {
        when:
        [101, 102, 103, 104, 105].each { run("-PbuildId=$it", 'tagBuild') }

        then:
        build(99).tags == ['valid', 'auto']
        build(101).tags == ['valid', 'auto']
        build(102).tags == ['requires-investigation', 'auto']
        build(103).tags == ['environment', 'issue-2', 'auto']
        build(104).tags == ['master']
        build(105).tags == ['flaky', 'issue-1']
    }

    /**
     * tagBuildAsQuarantine is not a created task, so findByName asks the task rule for it. The
     * resulting tags of 105 are just quarantine, with its earlier flaky tags dropped.
     */
    def "tagBuildAs rule replaces the tags"() {
        when:
        run('-PbuildId=105', 'tagBuildAsQuarantine')

        then:
        build(105).tags == ['quarantine']
    }

    /**
     * drop(3) skips the three seeded issues, so across the three runs exactly one issue is filed,
     * labelled flaky and with the failure message on the second line of its body.
     */
    def "createFlakyTestIssue files new failures, skips known ones and refuses five"() {
        when:
        [100, 102, 107].each { run("-PbuildId=$it", 'createFlakyTestIssue') }

        then:
        issues()*.title.drop(3) == ['Flaky Test: org.gradle.BarTest.works']
        issues().last().labels == ['invalid-build-failure', 'type:flaky']
        issues().last().body.readLines()[1] == 'MESSAGE: AssertionError: expected 1'
    }

    /**
     * Of the three summaries, only 'DNS lookup failed' yields an issue; 'DNS lookup' adds none
     * after it. The cause property becomes a cause: label.
     */
    def "createEnvironmentIssue files a new cause once"() {
        when:
        run('-Psummary=No space left', 'createEnvironmentIssue')
        run('-Psummary=DNS lookup failed', '-Pcause=network', 'createEnvironmentIssue')
        run('-Psummary=DNS lookup', 'createEnvironmentIssue')

        then:
        issues()*.title.drop(3) == ['Flaky Test Cause: DNS lookup failed']
        issues().last().labels == ['invalid-build-failure', 'type:environment', 'cause:network']
    }

    /**
     * The missing property is reported by the task input check as an IllegalStateException that
     * names it. The check runs before the task action, so the three seeded issues stay the only
     * ones.
     */
    def "createEnvironmentIssue without a summary fails naming it and files nothing"() {
        when:
        run('createEnvironmentIssue')

        then:
        IllegalStateException e = thrown()
        e.message.contains("'summary'")
        issues().size() == 3
    }

    /**
     * Scans the week's master builds: 105 is pinned with a comment ending in its issue path, 100
     * is tagged but not pinned, and 103 is left untagged.
     */
    def "tagBuildsForMasterBranch pins known issues and tags untagged failures of the week"() {
        when:
        run('tagBuildsForMasterBranch')

        then:
        build(105).pinned
        build(105).pinComment.endsWith('/1')
        build(100).tags == ['flaky', 'issue-1', 'auto']
        !build(100).pinned
        build(103).tags == []
    }

    /**
     * now - 7 is Groovy date arithmetic that reaches seven days back. Every expected id, name and
     * count here comes from the seeded TeamCity data read over HTTP; 99 has no previous build, so
     * that lookup gives null.
     */
    def "TeamCity client returns what the server holds"() {
        given:
        TeamCityHttpClient client = new DefaultTeamCityHttpClient(new Credentials('guest', ''))
        Date now = new Date()

        expect:
        client.getBuildsBetween('Gradle_Check_CompileAll', 'master', now - 7, now)*.id == [106, 105, 100]
        client.getBuildsBetween('Gradle_Check_CompileAll', 'master', now - 7, now)[0].totalDuration().isZero()
        client.countBuilds(now - 7, now, BuildStatus.FAILURE, 'Gradle_Check', 'issue-1') == 1
        client.getSuccessfulBuildsBetween(TeamCityProject.MASTER, now - 7, now, 10)*.buildId == [106]
        client.getFailedBuildsBetween(TeamCityProject.RELEASE, now - 7, now, 10)*.buildId.sort() == [102, 103]
        client.getPreviousBuild('Gradle_Check_TestLinux', 'master', 101).buildId == 99
        client.getPreviousBuild('Gradle_Check_TestLinux', 'master', 99) == null
        client.findBuildByBuildId(100).startDate.before(now)
        client.getLastSuccessfulBuildInChain(client.getBuildsFromAllBranchesBetween(client.allGradleCoreBuildTypes[0], now - 7, now)[0]).status == 'SUCCESS'
        client.allBuildTypes*.buildTypeId.sort() == ['Gradle_Check_CompileAll', 'Gradle_Check_Stage_QuickFeedback', 'Gradle_Check_TestLinux']
        client.getGitCommits(100)*.username == ['alice', 'bob']
        client.getTestFailures(100, true)*.details == ["java.net.SocketException: Connection reset\n\tat Foo.run"]
        client.getBuildDetails(103)*.details == ['java.io.IOException: No space left on device']
        client.getBuildSteps(client.findBuildByBuildId(101)) == ['Checkout', 'Test']
        client.getInvestigations('master', 'Gradle_Check_TestLinux').size() == 1
    }

    /**
     * The client is built without credentials; an unknown build id must raise
     * TeamCityRestApiException rather than return a value.
     */
    def "TeamCity client fails for an unknown build"() {
        when:
        new DefaultTeamCityHttpClient(null).findBuildByBuildId(4711)

        then:
        thrown(org.gradle.ci.teamcity.TeamCityRestApiException)
    }

    /**
     * Issue numbers come back as strings, and a new issue takes the number after the seeded ones.
     * Issue 99 does not exist, so the server answers 404 and addComment returns false.
     */
    def "GitHub client reads, creates and comments, and cannot write without auth"() {
        given:
        def client = new DefaultGitHubIssuesClient('secret')

        when:
        GitHubIssue created = client.createBuildToolInvalidFailureIssue(GitHubIssue.flakyTest('A.b', 'boom', 'u'))
        boolean commented = client.addComment(client.getBuildToolIssue(created.number), 'again')

        then:
        client.buildToolInvalidFailureIssues*.number == ['1', '2', created.number]
        client.getForRepo('gradle', 'gradle-private', [labels: 'type:flaky', state: 'closed'])*.number == ['3']
        commented
        issues().last().comments*.body == ['again']
        !client.addComment(new GitHubIssue(url: "${gitHub.url}/repos/gradle/gradle-private/issues/99"), 'gone')

        // With an empty token the server refuses the write, and the client must surface that as an
        // IOException.
        when:
        new DefaultGitHubIssuesClient('').create('gradle', 'gradle-private', created)

        then:
        thrown(IOException)
    }

    /**
     * Each closure gets a project that has a GitHub username but no password, token or TeamCity
     * credentials, and must fail with exactly its message.
     */
    def "auth comes from project properties or fails with its message"() {
        expect:
        GitHubAuthentication.forProject(new Project(githubUsername: 'u', githubPassword: 'p')).authenticationHeader == 'Basic dTpw'
        TeamCityCredentials.forProject(new Project(teamCityUsername: 'u', teamCityPassword: 'p')).username == 'u'

        when:
        call(new Project(githubUsername: 'u'))

        then:
        RuntimeException e = thrown()
        e.message == message

        where:
        call                                                    | message
        { Project p -> GitHubAccess.forProject(p) }             | 'Must specify github auth!!!'
        { Project p -> GitHubAuthentication.forProject(p) }     | 'Must specify github auth!!!'
        { Project p -> TeamCityCredentials.forProject(p) }      | 'Must specify TeamCity auth!!!'
    }
}
