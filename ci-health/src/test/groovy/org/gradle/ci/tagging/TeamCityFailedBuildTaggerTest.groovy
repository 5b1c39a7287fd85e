/*
 * Checks TeamCityFailedBuildTagger against mocked TeamCity and GitHub clients, with an analyzer
 * closure that always returns null, so only the previous build decides the tag. setup puts the
 * mock in place after construction, replacing the client built from the guest credentials.
 */
package org.gradle.ci.tagging

import org.gradle.ci.common.Credentials
import org.gradle.ci.github.GitHubIssuesClient
import org.gradle.ci.teamcity.TeamCityHttpClient
import org.gradle.ci.teamcity.model.TeamCityBuild
import spock.lang.Specification

class TeamCityFailedBuildTaggerTest extends Specification {
    TeamCityHttpClient teamCity = Mock()
    GitHubIssuesClient gitHub = Mock()
    TeamCityFailedBuildTagger tagger = new TeamCityFailedBuildTagger(new Credentials('guest', ''), { null } as TeamCityBuildErrorAnalyzer, gitHub)

    def setup() {
        tagger.teamCityHttpClient = teamCity
    }

    private static TeamCityBuild build(int id, String status, List<String> tags = []) {
        new TeamCityBuild(buildId: id, buildTypeId: 'Test', branch: 'master', status: status, tags: tags as Set)
    }

    /**
     * A stage build type and a SUCCESS build must cause no calls to either client.
     */
    def "failed stage builds and passing builds are left alone"() {
        when:
        tagger.tag(new TeamCityBuild(buildId: 1, buildTypeId: 'Gradle_Check_Stage_QuickFeedback', branch: 'master', status: 'FAILURE'))
        tagger.tag(build(2, 'SUCCESS'))

        then:
        0 * teamCity._
        0 * gitHub._
    }

    /**
     * The feature runs once for each previous build: a flaky-tagged failure, a success, or none.
     * Each leads to requires-investigation plus auto and exactly one tagBuild call.
     */
    def "a failure after a flaky or passing build requires investigation"() {
        given:
        TeamCityBuild failed = build(2, 'FAILURE')

        when:
        tagger.tag(failed)

        then:
        1 * teamCity.getPreviousBuild('Test', 'master', 2) >> previous
        1 * teamCity.tagBuild(failed)
        failed.tags == ['requires-investigation', 'auto'] as Set

        where:
        previous << [build(1, 'FAILURE', ['flaky']), build(1, 'SUCCESS'), null]
    }

    /**
     * The previous failure is tagged valid, so valid replaces the earlier requires-investigation
     * tag. 0 * tagBuild(_) ensures the previous build is not sent again.
     */
    def "a previous build already tagged valid is not sent again"() {
        given:
        TeamCityBuild failed = build(2, 'FAILURE', ['requires-investigation'])

        when:
        tagger.tag(failed)

        then:
        1 * teamCity.getPreviousBuild('Test', 'master', 2) >> build(1, 'FAILURE', ['valid'])
        1 * teamCity.tagBuild(failed)
        0 * teamCity.tagBuild(_)
        failed.tags == ['valid', 'auto'] as Set
    }
}
