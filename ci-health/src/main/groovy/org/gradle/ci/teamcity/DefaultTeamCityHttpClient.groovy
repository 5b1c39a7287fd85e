/*
 * Wraps the TeamCity REST API over HTTP and JSON, turning responses into build, build-type, test,
 * problem and commit models, and tagging or pinning builds. Every read goes through getJson, which
 * adds an Accept header and, when credentials are given, a basic-auth header; the base URL picks
 * the httpAuth or guestAuth path the same way, so both must agree. Listing methods build a locator
 * query. The paged ones (getCoreBuildData, count) follow nextHref until it is absent, while the
 * others make one request and filter the results in memory. Writes go through httpPut with a
 * RESTClient.
 */
package org.gradle.ci.teamcity

import groovy.json.JsonSlurper

import groovyx.gpars.GParsPool
import groovyx.net.http.ContentType
import groovyx.net.http.HttpResponseException
import groovyx.net.http.RESTClient

import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.ci.common.Credentials
import org.gradle.ci.common.utils.DateUtils
import org.gradle.ci.common.utils.HttpUtils
import org.gradle.ci.teamcity.model.GitCommit
import org.gradle.ci.teamcity.model.GradleCoreBuild
import org.gradle.ci.teamcity.model.TcBuildInvestigation
import org.gradle.ci.teamcity.model.TcBuildProblem
import org.gradle.ci.teamcity.model.TeamCityBuild
import org.gradle.ci.teamcity.model.TeamCityBuildType
import org.gradle.ci.teamcity.model.TestOccurrence
import org.gradle.ci.teamcity.model.transformer.GradleCoreBuildJsonToModelTransformer

class DefaultTeamCityHttpClient implements TeamCityHttpClient {
    /**
     * Field selector for TeamCityBuild queries; buildTcBuildFromJson reads exactly these keys, so
     * dropping one here leaves the matching model property empty or fails its date parsing.
     */
    public static final String BUILD_FIELDS = "count,build(buildTypeId,id,agent(name,webUrl),branchName,statusText,status,webUrl,tags(tag),triggered(user),pinned,queuedDate,startDate,finishDate,statistics(property(name,value)))"
    /**
     * Field selector handed to GradleCoreBuildJsonToModelTransformer; it is used both for paged
     * listings and for single-build lookups in getLastSuccessfulBuildInChain.
     */
    public static final String GRADLE_CORE_BUILD_FIELDS = "id,agent(name),buildType(id,name,projectName),failedToStart,revisions(revision(version)),branchName,status,statusText,state,queuedDate,startDate,finishDate,snapshot-dependencies(build)"
    private static final Logger LOGGER = Logging.getLogger(DefaultTeamCityHttpClient)
    /**
     * Page size for the paged core-build queries; the server returns nextHref when more results
     * remain.
     */
    private static final int PAGE_SIZE = 5000
    private final GradleCoreBuildJsonToModelTransformer gradleCoreBuildJsonToModelTransformer = new GradleCoreBuildJsonToModelTransformer()

    private final String serverUrl = System.getProperty("teamcity.url", "https://ci.example")
    private final String baseUrl
    private final Credentials credentials


    DefaultTeamCityHttpClient(Credentials credentials) {
        this.credentials = credentials
        // The credentials must be assigned first, because buildBaseUrl reads them to choose the
        // auth path.
        this.baseUrl = buildBaseUrl()
    }

    private String buildBaseUrl() {
        // With null credentials the guestAuth path is used, which matches getJson sending no
        // Authorization header.
        return "${serverUrl}/${credentials ? "httpAuth" : "guestAuth"}/app/rest/"
    }

    @Override
    List<GradleCoreBuild> getBuildsBetween(String buildType, String branch, Date from, Date to) {
        // Failed-to-start and canceled builds are included; only the named branch and the
        // start-date window narrow the result.
        getCoreBuildData("${baseUrl}builds/?" +
            "locator=buildType:${buildType},failedToStart:any,canceled:any,branch:${branch}," +
            "startDate:(date:${DateUtils.formatRFC822(from)},condition:after)," +
            "startDate:(date:${DateUtils.formatRFC822(to)},condition:before)&" +
            "count=${PAGE_SIZE}&" +
            "fields=nextHref,build(${GRADLE_CORE_BUILD_FIELDS})")
    }

    List<GradleCoreBuild> getBuildsFromAllBranchesBetween(TeamCityBuildType type, Date from, Date to) {
        // branch:default:any widens the query to every branch, default or not.
        getCoreBuildData("${baseUrl}builds/?" +
            "locator=buildType:${type.buildTypeId},failedToStart:any,canceled:any,branch:default:any," +
            "startDate:(date:${DateUtils.formatRFC822(from)},condition:after)," +
            "startDate:(date:${DateUtils.formatRFC822(to)},condition:before)&" +
            "count=${PAGE_SIZE}&" +
            "fields=nextHref,build(${GRADLE_CORE_BUILD_FIELDS})"
        )
    }

    List<GradleCoreBuild> getSuccessBuildsBetween(String buildType, String branch, Date from, Date to) {
        // The locator already keeps only finished, successful builds that started and were not
        // canceled.
        getCoreBuildData("${baseUrl}builds/?" +
            "locator=buildType:${buildType},branch:${branch},state:finished,status:SUCCESS,failedToStart:false,canceled:false," +
            "startDate:(date:${DateUtils.formatRFC822(from)},condition:after)," +
            "startDate:(date:${DateUtils.formatRFC822(to)},condition:before)&" +
            "count=${PAGE_SIZE}&" +
            "fields=nextHref,build(${GRADLE_CORE_BUILD_FIELDS})"
        ) { build ->
            Date start = DateUtils.parseRFC822(build.startDate)
            // The closure runs on each raw JSON build before it is transformed; only builds for
            // which both isBefore checks hold are kept, so the start date is checked again on the
            // client side.
            DateUtils.isBefore(to, start) && DateUtils.isBefore(start, from)
        }
    }

    @Override
    int countBuilds(Date from, Date to, BuildStatus status, String project, String tag) {
        // Asks only for the count and nextHref fields, so no build bodies are sent; count sums the
        // per-page counts.
        count("${baseUrl}builds/?" +
            "locator=affectedProject:(id:${project}),failedToStart:false,canceled:any,branch:default:any,status:${status.name()}${tagLocator(tag)}," +
            "startDate:(date:${DateUtils.formatRFC822(from)},condition:after),startDate:(date:${DateUtils.formatRFC822(to)},condition:before)&" +
            "count=100000&fields=nextHref,count")
    }

    private String tagLocator(String tag) {
        // An empty or null tag adds nothing, so the locator carries no tag dimension.
        return tag ? ",tag:${tag}" : ""
    }

    private List<GradleCoreBuild> getCoreBuildData(String initialUrl) {
        // The always-true filter keeps every build on every page.
        getCoreBuildData(initialUrl) { true }
    }

    /**
     * Follows nextHref and adds each page's count; for example, pages reporting 5000 and 1200 give
     * 6200.
     */
    private int count(String initialUrl) {
        int result = 0
        URL url = initialUrl.toURL()
        while (true) {
            Map response = getJson(url)
            result += response.count
            if (!response.nextHref) {
                return result
            }
            // nextHref is a server-relative path, so the host is prefixed again rather than the
            // REST base path.
            url = "${serverUrl}${response.nextHref}".toURL()
        }
    }

    private List<GradleCoreBuild> getCoreBuildData(String initialUrl, Closure filter) {
        List allBuilds = []
        URL url = new URL(initialUrl)
        while (true) {
            Map response = getJson(url)
            // The filter is applied to raw JSON before transformation, so it sees JSON field names
            // such as startDate as strings.
            allBuilds.addAll(response.build.findAll(filter).collect(gradleCoreBuildJsonToModelTransformer.&transform))
            if (!response.nextHref) {
                return allBuilds
            }
            // The loop ends only when a page has no nextHref; all pages are gathered in memory
            // before returning.
            url = new URL("${serverUrl}${response.nextHref}")
        }
    }

    @Override
    GradleCoreBuild getLastSuccessfulBuildInChain(GradleCoreBuild build) {
        // Walks the chain recursively, one REST call per step, until a build reports SUCCESS or
        // there is no upstream build.
        if (build.status == "SUCCESS") {
            return build
        }
        // An upstreamBuildId of -1 ends the chain. A synthetic FAILED build is returned that keeps
        // the original build's dates and has -1 as its second constructor argument.
        if (build.upstreamBuildId == -1) {
            return new GradleCoreBuild(
                build.upstreamBuildId,
                -1,
                "",
                0,
                "FAILED",
                "",
                false,
                build.queuedDate,
                build.startDate,
                build.finishDate,
                null
            ) // Last successful upstream is unknown
        }
        // Fetches the upstream build by id and recurses on it; recursion depth grows with the
        // number of failed builds in the chain.
        return getLastSuccessfulBuildInChain(gradleCoreBuildJsonToModelTransformer.transform(getBuildMeasurementJson(build.upstreamBuildId)))
    }

    private Object getBuildMeasurementJson(int buildId) {
        return getJson(new URL("${baseUrl}builds/id:${buildId}?fields=${GRADLE_CORE_BUILD_FIELDS}"))
    }

    @Override
    TeamCityBuild findBuildByBuildId(Integer buildId) {
        String params = "builds/?locator=id:${buildId}&fields=$BUILD_FIELDS"
        def json = getJson(new URL("$baseUrl$params".toString()))
        // The locator query returns a list, so a missing id shows up as count 0 rather than an
        // HTTP error.
        if (json.count == 0) {
            throw new TeamCityRestApiException("Unable to find build for build ID '${buildId}'")
        }
        return buildTcBuildFromJson(json.build[0])
    }

    /**
     * Delegates with BuildStatus.ANY, so no status dimension is added to the locator.
     */
    public List<TeamCityBuild> getAllBuildsBetween(TeamCityProject teamCityProject, Date from, Date to, Integer maxCount, String projectName = "Gradle_Check", String tag = null) {
        return getBuildsBetweenWithStatus(teamCityProject, from, to, maxCount, BuildStatus.ANY, projectName, tag)
    }

    @Override
    public List<TeamCityBuild> getFailedBuildsBetween(TeamCityProject teamCityProject, Date from, Date to, Integer maxCount) {
        return getBuildsBetweenWithStatus(teamCityProject, from, to, maxCount, BuildStatus.FAILURE)
    }

    @Override
    public List<TeamCityBuild> getSuccessfulBuildsBetween(TeamCityProject teamCityProject, Date from, Date to, Integer maxCount) {
        return getBuildsBetweenWithStatus(teamCityProject, from, to, maxCount, BuildStatus.SUCCESS)
    }

    @Override
    TeamCityBuild getPreviousBuild(String buildTypeId, String branch, Integer buildId) {
        String params = "builds/?locator=buildType:${buildTypeId},branch:${branch},failedToStart:false,canceled:any&fields=$BUILD_FIELDS"
        def json = getJson(new URL("$baseUrl$params".toString()))
        def previous = json.build.findAll { it.id < buildId }.max { it.id }
        return previous ? buildTcBuildFromJson(previous) : null
    }

    public List<TeamCityBuildType> getAllBuildTypes() {
        def params = new StringBuilder()
        // Only unpaused build types under the Gradle_Check project tree are listed, in one unpaged
        // request.
        params << "buildTypes/?locator=affectedProject:(id:Gradle_Check),paused:false"

        def json = getJson(new URL("$baseUrl${params.toString()}"))

        // Each JSON entry is turned into a TeamCityBuildType inside a GPars pool.
        return GParsPool.withPool {
            json.buildType.collectParallel { build ->
                buildTcBuildTypeFromJson(build)
            }
        }
    }

    public List<TeamCityBuildType> getAllGradleCoreBuildTypes() {
        def params = new StringBuilder()
        params << "buildTypes/?locator=affectedProject:(id:Gradle_Check),paused:false"

        def json = getJson(new URL("$baseUrl${params.toString()}"))
        // Drops build types whose id contains Workers or Stage, so only the remaining build types
        // are returned.
        def buildTypesAsJson = json.buildType.findAll { !it.id.contains("Workers") && !it.id.contains("Stage") }

        return GParsPool.withPool {
            buildTypesAsJson.collectParallel { build ->
                buildTcBuildTypeFromJson(build)
            }
        }
    }

    private List<TeamCityBuild> getBuildsBetweenWithStatus(TeamCityProject teamCityProject, Date from, Date to, Integer maxCount, BuildStatus status, String projectName = "Gradle_Check", String tag = null) {
        def params = new StringBuilder()
        // Started builds only, scoped to the given project and its subprojects.
        params << "builds/?locator=affectedProject:(id:${projectName}),failedToStart:false"
        if (status != BuildStatus.ANY) {
            params << ",status:${status.name()}"
        }

        // Uses sinceDate and untilDate and caps results with count:maxCount in a single request;
        // there is no nextHref paging here, so builds beyond maxCount are never fetched.
        params << ",branch:${teamCityProject.branchLocator}${tagLocator(tag)},sinceDate:${DateUtils.formatRFC822(from)},untilDate:${DateUtils.formatRFC822(to)},count:${maxCount}&fields=$BUILD_FIELDS"

        def json = getJson(new URL("$baseUrl${params.toString()}"))
        // The Workers and Stage exclusion and the start-date check run after the server has
        // applied maxCount, so fewer than maxCount builds may come back.
        def buildsAsJson = json.build.findAll {
            !it.buildTypeId.contains("Workers") &&
                !it.buildTypeId.contains("Stage") &&
                DateUtils.isBefore(to, DateUtils.parseRFC822(it.startDate))
        }

        return GParsPool.withPool {
            buildsAsJson.collectParallel { build ->
                buildTcBuildFromJson(build)
            }
        }
    }

    private TeamCityBuildType buildTcBuildTypeFromJson(def asJson) {
        return new TeamCityBuildType(asJson.id, asJson.name, asJson.projectName)
    }

    private TeamCityBuild buildTcBuildFromJson(def buildAsJson) {
        // The tags field holds a tag list of objects; only each name is kept.
        def tags = buildAsJson.tags.tag.collect {
            it['name']
        }
        return new TeamCityBuild(
            buildId: buildAsJson.id,
            buildTypeId: buildAsJson.buildTypeId,
            status: buildAsJson.status,
            statusText: buildAsJson.statusText,
            tags: tags,
            url: buildAsJson.webUrl,
            pinned: buildAsJson.pinned,
            agentName: buildAsJson.agent.name,
            agentUrl: buildAsJson.agent.webUrl,
            branch: buildAsJson.branchName,
            queuedDate: DateUtils.parseRFC822(buildAsJson.queuedDate),
            startDate: DateUtils.parseRFC822(buildAsJson.startDate),
            finishDate: DateUtils.parseRFC822(buildAsJson.finishDate)
        )
    }

    @Override
    List<TcBuildProblem> getBuildDetails(Integer buildId) {
        List tcBuildProblems = new ArrayList()
        String fields = "problemOccurrence"
        String params = "problemOccurrences/?locator=build:(id:${buildId})&fields=$fields"
        def json = getJson(new URL("$baseUrl$params".toString()))
        // Makes one request for the problem list, then one more per problem occurrence to load its
        // type, details and build web URL.
        json.problemOccurrence.each { problemOccur ->
            String problemParams = "problemOccurrences/${problemOccur.id}"
            def problemJson = getJson(new URL("$baseUrl$problemParams".toString()))
            def problem = new TcBuildProblem(type: problemJson.type, details: problemJson.details, webUrl: problemJson.build.webUrl)
            // Spaces in the logged text are replaced with underscores.
            LOGGER.quiet("Got problem: ${problem.toString().replace(' ', '_')}")
            tcBuildProblems.add(problem)
        }
        return tcBuildProblems
    }

    @Override
    List<GitCommit> getGitCommits(Integer buildId) {
        List gitCommits = new ArrayList()
        def json = getJson(new URL("${baseUrl}changes/?build=id:${buildId}".toString()))
        json.change.each { change ->
            gitCommits.add(new GitCommit(hash: change.version, username: change.username))
        }
        return gitCommits
    }

    @Override
    List<TcBuildInvestigation> getInvestigations(String branch, String buildTypeId) {
        def json = getJson(new URL("${baseUrl}investigations/?locator=buildType:(id:${buildTypeId})".toString()))
        return json.investigation.collect { new TcBuildInvestigation() }
    }

    @Override
    List<TestOccurrence> getTestFailures(Integer buildId, boolean withDetails = false) {
        // Adds a FAILURE status dimension to the locator, with at most 10000 occurrences.
        return getTests(buildId, ",status:FAILURE", 10000, withDetails)
    }

    List<TestOccurrence> getTests(Integer buildId, String status = "", int count = 10000, boolean withDetails = false) {
        // status must begin with a comma when it is not empty, because it is joined straight onto
        // the build locator.
        String params = "testOccurrences/?locator=build:(id:${buildId})$status,count:$count"
        def json = getJson(new URL("$baseUrl$params".toString()))
        List testOccurrences = []
        json.testOccurrence.each {
            // With withDetails set, each occurrence costs an extra request to fetch its details
            // text; otherwise details stays null.
            String details = withDetails ? getTestFailureDetails(it.id) : null
            testOccurrences << new TestOccurrence(buildId, it.duration, it.name, it.status, it.id, details)
        }
        return testOccurrences
    }

    private String getTestFailureDetails(String testOccurrenceId) {
        def testDetails = getJson(new URL("${baseUrl}testOccurrences/$testOccurrenceId"))
        return testDetails.details
    }

    private void httpPut(Map params) {
        // Writes always use basic auth, so credentials must be present for tagging and pinning.
        def client = new RESTClient(baseUrl)
        client.auth.basic(credentials.username, credentials.password)
        try {
            client.put(params).data
        } catch (HttpResponseException ex) {
            // Prints the HTTP status and body before rethrowing, so the caller still sees the
            // failure.
            println "Get response ${ex.response.status}\n${ex.response.data}"
            throw ex
        }
    }

    @Override
    void tagBuild(TeamCityBuild build) {
        println "Adding tags ${build.tags} to build ${build.buildId}."
        // Builds the JSON tags body, for example tags [a, b] become count 2 with tag entries name
        // a and name b.
        def postcontent = [count: build.tags.size(), tag: build.tags.collect { [name: it] }]
        // PUT to the tags resource replaces the tag set with this list, sent as JSON.
        httpPut(path: "builds/id:${build.buildId}/tags/", body: postcontent, requestContentType: ContentType.JSON)
    }

    @Override
    void pinBuild(TeamCityBuild build, String comment) {
        // The pin comment is sent as the plain-text request body.
        httpPut(path: "builds/id:${build.buildId}/pin/", body: comment, requestContentType: ContentType.TEXT)
    }


    @Override
    List<String> getBuildSteps(TeamCityBuild build) {
        String fields = "buildType(steps(step(name)))"
        String params = "buildTypes/?locator=id:${build.buildTypeId}&fields=$fields"
        def json = getJson(new URL("$baseUrl$params".toString()))
        // Takes the first matching build type and returns its step names in response order.
        return json.buildType[0].steps.step.collect { it.name }
    }

    private Object getJson(URL url) {
        def requestProperties = [Accept: 'application/json']
        if (credentials) {
            requestProperties['Authorization'] = HttpUtils.createBasicAuthHeader(credentials)
        }
        def content = url.getText(requestProperties: requestProperties)
        // The response text is parsed into nested maps and lists, which callers navigate with
        // Groovy property access.
        return new JsonSlurper().parseText(content)
    }
}
