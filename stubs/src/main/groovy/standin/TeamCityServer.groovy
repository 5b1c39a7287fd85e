/*
 * Stand-in for a TeamCity server (not TeamCity itself): serves, on this machine, the REST paths
 * this project's TeamCity client calls, from a JSON data file, and keeps the tags and pins that
 * are written to it in memory. Usage: TeamCityServer <data.json> [port]
 *
 * Data file: {"builds": [...], "buildTypes": [...], "investigations": [...]}. A build holds id,
 * buildTypeId, branchName, status, statusText, state, failedToStart, canceled, pinned, tags,
 * agent, revisions, snapshotDependencies, problems, tests and changes; its dates are written
 * yyyyMMdd'T'HHmmss+0000 or relative to now, as now-3d or now-5h.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import groovy.json.JsonSlurper

import java.text.SimpleDateFormat

/**
 * Serves TeamCity-style REST resources from an in-memory data map: relative dates are resolved
 * once when the server is built, handle routes each request by its path, and a PUT rewrites a
 * build's tags or pins it. Every response is JSON whatever the Accept header asks for, unlike
 * TeamCity, which answers in XML unless JSON is requested.
 */
class TeamCityServer extends JsonServer {
    private static final String DATE_FORMAT = "yyyyMMdd'T'HHmmssZ"
    final Map data

    TeamCityServer(Map data) {
        this.data = data
        (data.builds as List).each { Map build ->
            ['queuedDate', 'startDate', 'finishDate'].each { build[it] = absoluteDate(build[it] as String) }
        }
    }

    static void main(String[] args) {
        TeamCityServer server = new TeamCityServer(new JsonSlurper().parse(new File(args[0])) as Map)
        server.start(args.length > 1 ? args[1] as int : 8111)
        println "TeamCity stand-in listening on ${server.url}"
    }

    private static String absoluteDate(String date) {
        def relative = date =~ /^now-(\d+)([dh])$/
        if (!relative.matches()) {
            return date
        }
        long amount = (relative.group(1) as long) * (relative.group(2) == 'd' ? 24 : 1) * 3600_000L
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT)
        format.timeZone = TimeZone.getTimeZone('UTC')
        format.format(new Date(System.currentTimeMillis() - amount))
    }

    private static Date parseDate(String date) {
        date ? new SimpleDateFormat(DATE_FORMAT).parse(date) : null
    }

    protected void handle(HttpExchange exchange) {
        String path = exchange.requestURI.rawPath
        def prefix = path =~ /^\/(httpAuth|guestAuth)\/app\/rest\/(.*)$/
        if (!prefix.matches()) {
            respond(exchange, 404, [error: "no such path $path"])
            return
        }
        // Any header starting with Basic is accepted and the credentials are never checked, unlike
        // TeamCity, which answers 401 to wrong credentials.
        if (prefix.group(1) == 'httpAuth' && !exchange.requestHeaders.getFirst('Authorization')?.startsWith('Basic ')) {
            exchange.responseHeaders.add('WWW-Authenticate', 'Basic realm="TeamCity"')
            respond(exchange, 401, [error: 'authentication required'])
            return
        }
        String resource = URLDecoder.decode(prefix.group(2), 'UTF-8')
        Map<String, String> query = parseQuery(exchange.requestURI.rawQuery)
        if (exchange.requestMethod == 'PUT') {
            put(exchange, resource)
            return
        }
        def single
        if (resource == 'builds/') {
            listBuilds(exchange, query)
        } else if ((single = resource =~ /^builds\/id:(\d+)\/?$/).matches()) {
            Map build = buildById(single.group(1) as int)
            build ? respond(exchange, 200, render(build)) : respond(exchange, 404, [error: 'no such build'])
        } else if (resource == 'buildTypes/') {
            List types = (data.buildTypes as List).findAll { matchesBuildType(it as Map, dimensions(query.locator)) }
            respond(exchange, 200, [count: types.size(), buildType: types.collect { Map type ->
                [id: type.id, name: type.name, projectName: type.projectName, steps: [step: (type.steps ?: []).collect { [name: it] }]]
            }])
        } else if (resource == 'problemOccurrences/') {
            List problems = problemsOf(buildOf(query.locator))
            respond(exchange, 200, [count: problems.size(), problemOccurrence: problems.collect { [id: it.id, type: it.type] }])
        } else if (resource.startsWith('problemOccurrences/')) {
            occurrence(exchange, resource - 'problemOccurrences/', 'problems') { Map build, Map problem ->
                [id: problem.id, type: problem.type, details: problem.details, build: [id: build.id, webUrl: webUrl(build)]]
            }
        } else if (resource == 'testOccurrences/') {
            Map<String, String> locator = dimensions(query.locator)
            List tests = testsOf(buildOf(query.locator)).findAll { !locator.status || it.status == locator.status }
            tests = tests.take(locator.count ? locator.count as int : tests.size())
            respond(exchange, 200, [count: tests.size(), testOccurrence: tests.collect { [id: it.id, name: it.name, status: it.status, duration: it.duration] }])
        } else if (resource.startsWith('testOccurrences/')) {
            occurrence(exchange, resource - 'testOccurrences/', 'tests') { Map build, Map test ->
                [id: test.id, name: test.name, status: test.status, duration: test.duration, details: test.details]
            }
        } else if (resource == 'changes/') {
            Map build = buildById((query.build - 'id:') as int)
            respond(exchange, 200, [change: (build?.changes ?: []).collect { [version: it.version, username: it.username] }])
        } else if (resource == 'investigations/') {
            String buildTypeId = dimensions(dimensions(query.locator).buildType).id
            List investigations = (data.investigations ?: []).findAll { it.buildTypeId == buildTypeId }
            respond(exchange, 200, [count: investigations.size(), investigation: investigations])
        } else {
            respond(exchange, 404, [error: "no such resource $resource"])
        }
    }

    private void listBuilds(HttpExchange exchange, Map<String, String> query) {
        Map<String, List<String>> locator = multiDimensions(query.locator)
        List<Map> builds = (data.builds as List<Map>).findAll { matchesBuild(it, locator) }.sort { -(it.id as int) }
        if (locator.count) {
            builds = builds.take(locator.count[0] as int)
        }
        int start = (query.start ?: '0') as int
        int pageSize = (query.count ?: '100') as int
        List<Map> page = builds.drop(start).take(pageSize)
        Map response = [count: page.size(), build: page.collect { render(it) }]
        if (start + pageSize < builds.size()) {
            String rawQuery = exchange.requestURI.rawQuery.replaceAll(/&start=\d+/, '')
            response.nextHref = "${exchange.requestURI.rawPath}?${rawQuery}&start=${start + pageSize}".toString()
        }
        respond(exchange, 200, response)
    }

    /**
     * A locator with no branch dimension matches builds on every branch, and one with no state
     * dimension also matches running and queued builds. TeamCity differs: by default its build
     * locator returns only finished builds on the default branch.
     */
    private boolean matchesBuild(Map build, Map<String, List<String>> locator) {
        if (locator.id) {
            return build.id as String == locator.id[0]
        }
        Map type = (data.buildTypes as List<Map>).find { it.id == build.buildTypeId } ?: [:]
        Date started = parseDate(build.startDate as String)
        locator.every { String name, List<String> values ->
            values.every { String value ->
                switch (name) {
                    case 'buildType': return build.buildTypeId == (dimensions(value).id ?: value)
                    case 'branch': return value == 'default:any' || build.branchName == value
                    case 'affectedProject': return (type.affectedProjects ?: []).contains(dimensions(value).id)
                    case 'status': return build.status == value
                    case 'state': return value == 'any' || (build.state ?: 'finished') == value
                    case 'tag': return (build.tags ?: []).contains(value)
                    case 'failedToStart':
                    case 'canceled': return value == 'any' || (build[name] ?: false) == (value == 'true')
                    case 'startDate':
                        Map<String, String> range = dimensions(value)
                        Date date = parseDate(range.date)
                        return range.condition == 'after' ? started > date : started < date
                    case 'sinceDate': return started > parseDate(value)
                    case 'untilDate': return started < parseDate(value)
                    case 'count': return true
                    default: throw new IllegalArgumentException("unknown locator dimension $name")
                }
            }
        } && (locator.failedToStart || !build.failedToStart) && (locator.canceled || !build.canceled)
    }

    private static boolean matchesBuildType(Map type, Map<String, String> locator) {
        (!locator.id || type.id == locator.id) &&
            (!locator.affectedProject || (type.affectedProjects ?: []).contains(dimensions(locator.affectedProject).id)) &&
            (!locator.paused || (type.paused ?: false) == (locator.paused == 'true'))
    }

    private Map render(Map build) {
        Map type = (data.buildTypes as List<Map>).find { it.id == build.buildTypeId } ?: [:]
        [
            id                     : build.id, buildTypeId: build.buildTypeId, branchName: build.branchName,
            status                 : build.status, statusText: build.statusText, state: build.state ?: 'finished',
            failedToStart          : build.failedToStart ?: false, pinned: build.pinned ?: false, webUrl: webUrl(build),
            queuedDate             : build.queuedDate, startDate: build.startDate, finishDate: build.finishDate,
            agent                  : build.agent ?: [:],
            tags                   : [count: (build.tags ?: []).size(), tag: (build.tags ?: []).collect { [name: it] }],
            buildType              : [id: build.buildTypeId, name: type.name, projectName: type.projectName],
            revisions              : [revision: (build.revisions ?: []).collect { [version: it] }],
            'snapshot-dependencies': [build: (build.snapshotDependencies ?: []).collect { Map dependency -> [id: dependency.id, buildTypeId: dependency.buildTypeId] }]
        ]
    }

    private String webUrl(Map build) {
        build.webUrl ?: "${url}/viewLog.html?buildId=${build.id}".toString()
    }

    private void put(HttpExchange exchange, String resource) {
        def target = resource =~ /^builds\/id:(\d+)\/(tags|pin)\/?$/
        Map build = target.matches() ? buildById(target.group(1) as int) : null
        if (build == null) {
            respond(exchange, 404, [error: "no such resource $resource"])
            return
        }
        String body = exchange.requestBody.getText('UTF-8')
        if (target.group(2) == 'tags') {
            build.tags = (new JsonSlurper().parseText(body).tag ?: []).collect { it.name }
            respond(exchange, 200, render(build).tags)
        } else {
            build.pinned = true
            build.pinComment = body
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
    }

    private void occurrence(HttpExchange exchange, String id, String kind, Closure renderer) {
        for (Map build : data.builds as List<Map>) {
            Map item = (kind == 'tests' ? testsOf(build) : problemsOf(build)).find { it.id == id }
            if (item) {
                respond(exchange, 200, renderer(build, item))
                return
            }
        }
        respond(exchange, 404, [error: "no such occurrence $id"])
    }

    private Map buildById(int id) {
        (data.builds as List<Map>).find { it.id as int == id }
    }

    private Map buildOf(String locator) {
        buildById(dimensions(dimensions(locator).build).id as int)
    }

    private static List<Map> problemsOf(Map build) {
        (build?.problems ?: []).withIndex().collect { Map problem, int i -> [id: "${build.id}-problem-${i}".toString()] + problem }
    }

    private static List<Map> testsOf(Map build) {
        (build?.tests ?: []).withIndex().collect { Map test, int i -> [id: "${build.id}-test-${i}".toString()] + test }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        (rawQuery ?: '').split('&').findAll().collectEntries {
            List<String> pair = it.split('=', 2) as List
            [(pair[0]): URLDecoder.decode(pair.size() > 1 ? pair[1] : '', 'UTF-8')]
        }
    }

    /** Splits a locator such as a:1,b:(c:2,d:3) at its top-level commas. */
    private static Map<String, List<String>> multiDimensions(String locator) {
        Map<String, List<String>> result = [:]
        int depth = 0
        int begin = 0
        String text = (locator ?: '') + ','
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i)
            if (c == (char) ',' && depth == 0) {
                String part = text.substring(begin, i)
                begin = i + 1
                if (part) {
                    int colon = part.indexOf(':') < 0 ? part.length() : part.indexOf(':')
                    String value = part.substring(Math.min(colon + 1, part.length()))
                    result.get(part.substring(0, colon), []) << (value.startsWith('(') && value.endsWith(')') ? value[1..-2] : value)
                }
            } else {
                depth += c == (char) '(' ? 1 : c == (char) ')' ? -1 : 0
            }
        }
        result
    }

    private static Map<String, String> dimensions(String locator) {
        multiDimensions(locator).collectEntries { k, v -> [(k): v[0]] }
    }
}
