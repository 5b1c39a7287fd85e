/*
 * Checks the rules behind tagging without any server: which pipeline stage a build type falls in
 * and how types sort, which tag sets count as each category, how a known issue is matched against
 * failing tests and build problems, and the date, percentage and tab-separated file helpers. Each
 * feature builds model objects directly and compares the results.
 */
package org.gradle.ci

import org.gradle.ci.common.model.FlakyTest
import org.gradle.ci.common.model.GitHubIssue
import org.gradle.ci.common.utils.DateUtils
import org.gradle.ci.common.utils.FileUtils
import org.gradle.ci.common.utils.MathUtils
import org.gradle.ci.tagging.BuildTagCategory
import org.gradle.ci.tagging.flaky.FlakyTestConverter
import org.gradle.ci.tagging.flaky.InvalidFailureErrorAnalyzer
import org.gradle.ci.tagging.flaky.KnownFlakyTestProvider
import org.gradle.ci.teamcity.model.BuildStage
import org.gradle.ci.teamcity.model.TcBuildProblem
import org.gradle.ci.teamcity.model.TeamCityBuild
import org.gradle.ci.teamcity.model.TeamCityBuildType
import org.gradle.ci.teamcity.model.TestOccurrence
import spock.lang.Specification
import spock.lang.Unroll

class RulesTest extends Specification {

    @Unroll
    def "build type '#projectName :: #name' (#id) is in stage #stage"() {
        expect:
        new TeamCityBuildType(id, name, projectName).buildStage == stage

        where:
        id                                   | projectName                 | name                                                              | stage
        'Gradle_Check_Stage_ReadyforRelease' | 'Quick Feedback'            | 'x'                                                               | BuildStage.READY_FOR_RELEASE
        'a'                                  | 'Check'                     | 'Test Coverage deferred from Quick Feedback and Ready for Merge' | BuildStage.READY_FOR_NIGHTLY
        'b'                                  | 'Quick Feedback - Linux'    | 'Compile'                                                         | BuildStage.QUICK_FEEDBACK_LINUX_ONLY
        'c'                                  | 'Quick Feedback - linux'    | 'Compile'                                                         | BuildStage.QUICK_FEEDBACK
        'd'                                  | 'Ready for Merge'           | 'Test'                                                            | BuildStage.READY_FOR_MERGE
        'e'                                  | 'Check'                     | 'Ready for Nightly'                                               | BuildStage.READY_FOR_NIGHTLY
        'f'                                  | 'Ready for Release'         | 'Test'                                                            | BuildStage.READY_FOR_RELEASE
        'g'                                  | 'Other'                     | 'Test'                                                            | BuildStage.UNKNOWN
    }

    /**
     * Stages order as the enum declares them, and UNKNOWN comes last. Within QUICK_FEEDBACK, 'a'
     * precedes 'b' by id.
     */
    def "build types sort by stage, then by id"() {
        given:
        def types = [new TeamCityBuildType('z', 'n', 'Other'), new TeamCityBuildType('y', 'n', 'Ready for Merge'),
                     new TeamCityBuildType('b', 'n', 'Quick Feedback'), new TeamCityBuildType('a', 'n', 'Quick Feedback')]

        expect:
        types.sort()*.buildTypeId == ['a', 'b', 'y', 'z']
    }

    /**
     * A category tag alone is not enough: flaky needs an issue- tag to count as a flaky issue. An
     * environment tag with agent- counts as an agent problem, not an environment issue. valid
     * without auto is not auto-tagged.
     */
    def "tag categories need their prefixed companion tag"() {
        expect:
        !BuildTagCategory.isFlakyIssue(['flaky'] as Set)
        BuildTagCategory.isFlakyIssue(['flaky', 'issue-7'] as Set)
        !BuildTagCategory.isEnvironmentIssue(['environment', 'agent-1'] as Set)
        BuildTagCategory.isEnvironmentAgentProblem(['environment', 'agent-1'] as Set)
        BuildTagCategory.isValidFail(['valid'] as Set)
        BuildTagCategory.isInQuarantine(['quarantine'] as Set)
        !BuildTagCategory.isAutoTagged(['valid'] as Set)
    }

    @Unroll
    def "known test '#known' with #messages matches failing '#failing' with '#details': #matches"() {
        expect:
        InvalidFailureErrorAnalyzer.testMatchesFlakyDescription(new FlakyTest(name: known, messages: messages),
            new TestOccurrence(1, 1, failing, 'FAILURE', 'id', details), 'url') == matches

        where:
        known     | messages        | failing                 | details            | matches
        'FooTest' | ['reset']       | 'org.BarTest.run'       | 'reset'            | false
        'FooTest' | ['reset']       | 'org.FooTest.run'       | null               | true
        'FooTest' | ['reset']       | 'org.FooTest.run'       | 'Connection reset' | true
        'FooTest' | ['reset']       | 'org.FooTest.run'       | 'timeout'          | false
        ''        | ['a', 'reset']  | 'org.AnyTest.run'       | 'Connection reset' | true
        ''        | []              | 'org.AnyTest.run'       | 'Connection reset' | false
    }

    def "analyzer returns the first known issue that matches a test or a problem"() {
        // A closure coerced to KnownFlakyTestProvider supplies the two known issues. A test
        // failure finds the flaky one, a build problem's details find the environment one, and no
        // match gives null.
        given:
        def flaky = new FlakyTest(name: 'FooTest', messages: ['reset'])
        def environment = new FlakyTest(name: '', messages: ['No space left'])
        def analyzer = new InvalidFailureErrorAnalyzer({ [flaky, environment] } as KnownFlakyTestProvider)
        def build = { List tests, List problems -> new TeamCityBuild(testErrors: tests, problems: problems, url: 'u') }

        expect:
        analyzer.findKnownFlakyTest(build([new TestOccurrence(1, 1, 'FooTest', 'FAILURE', 'i', 'reset')], [])) == flaky
        analyzer.findKnownFlakyTest(build([], [new TcBuildProblem(details: 'IOException: No space left')])) == environment
        analyzer.findKnownFlakyTest(build([new TestOccurrence(1, 1, 'BarTest', 'FAILURE', 'i', 'x')], [])) == null
    }

    def "converter reads name and messages from the issue body and the tag from its labels"() {
        // The trailing space of 'Foo.bar ' is trimmed on the way back. An externally caused issue
        // gives an empty name, which then matches by message alone, as in the matching feature.
        when:
        FlakyTest flaky = FlakyTestConverter.fromGitHubIssue(GitHubIssue.flakyTest('Foo.bar ', 'boom', 'u'))
        FlakyTest environment = FlakyTestConverter.fromGitHubIssue(GitHubIssue.externallyCausedFlakyTest('disk full', 'disk'))

        then:
        flaky.name == 'Foo.bar'
        flaky.messages == ['boom']
        flaky.tag == BuildTagCategory.FLAKY
        environment.name == ''
        environment.messages == ['disk full']
        environment.tag == BuildTagCategory.ENVIRONMENT
    }

    def "dates parse, format in UTC whatever the default zone, compare and count whole days"() {
        // The default zone moves to GMT+02:00, so a formatter that used the local zone would write
        // 140000 instead of 120000. cleanup restores the zone for later specifications. later is
        // 129,600,000 ms (36 h) ahead, and daysBetween counts whole days, giving 1. Per these
        // lines, isBefore(a, b) holds when a is not earlier than b. formatRFC822 escapes + as %2B,
        // which the round trip replaces back before parsing.
        given:
        TimeZone zone = TimeZone.default
        TimeZone.default = TimeZone.getTimeZone('GMT+02:00')
        Date date = DateUtils.parseRFC822('20200101T120000+0000')
        Date later = new Date(date.time + 36 * 3600 * 1000)

        expect:
        DateUtils.parseRFC822('') == null
        DateUtils.formatRFC822(null) == null
        DateUtils.isBefore(later, date)
        !DateUtils.isBefore(date, later)
        DateUtils.isBefore(date, date)
        DateUtils.daysBetween(date, later) == 1
        DateUtils.parseRFC822(DateUtils.formatRFC822(date).replace('%2B', '+')) == DateUtils.parseRFC822(DateUtils.formatISO8601(date).replace('Z', '+0000'))
        DateUtils.formatRFC822(date) == '20200101T120000%2B0000'
        DateUtils.formatISO8601(date) == '20200101T120000Z'

        cleanup:
        TimeZone.default = zone
    }

    def "percentages round up to one decimal and are 0 for missing or zero counts"() {
        // 1 of 3 is 33.33…%, rounded up to 33.4. A whole result drops the decimal, so 1 of 2 gives
        // '50', and a zero or null count gives '0'.
        expect:
        MathUtils.calculatePercentage(1, 3) == '33.4'
        MathUtils.calculatePercentage(1, 2) == '50'
        MathUtils.calculatePercentage(0, 3) == '0'
        MathUtils.calculatePercentage(null, 3) == '0'
    }

    def "tab-separated records come with headers, without comment lines"() {
        // The first line supplies the keys, lines starting with # are skipped, and every value
        // stays a string.
        given:
        List<Map> records = []

        when:
        FileUtils.withCsvRecord(new ByteArrayInputStream("name\tcount\n# skipped\nfoo\t1\nbar\t2\n".bytes)) {
            records << it.toMap()
        }

        then:
        records == [[name: 'foo', count: '1'], [name: 'bar', count: '2']]
    }
}
