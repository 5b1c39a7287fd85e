/*
 * Stand-in for the GitHub issues API (not GitHub itself): lists, reads, creates and comments on
 * issues on this machine, kept in memory from a JSON seed file. Writes without an Authorization
 * header are refused with 401. Usage: GitHubServer <issues.json> [port]
 *
 * Seed file: {"org/repo": [{"number": 1, "title": …, "body": …, "state": "open", "labels": […]}]}
 */
package standin

import com.sun.net.httpserver.HttpExchange
import groovy.json.JsonSlurper

class GitHubServer extends JsonServer {
    final Map<String, List<Map>> issues

    GitHubServer(Map<String, List<Map>> issues) {
        this.issues = issues
        issues.values().flatten().each { Map issue ->
            issue.state = issue.state ?: 'open'
            issue.comments = issue.comments ?: []
        }
    }

    static void main(String[] args) {
        GitHubServer server = new GitHubServer(new JsonSlurper().parse(new File(args[0])) as Map)
        server.start(args.length > 1 ? args[1] as int : 8112)
        println "GitHub stand-in listening on ${server.url}"
    }

    protected void handle(HttpExchange exchange) {
        def path = exchange.requestURI.path =~ /^\/repos\/([^\/]+\/[^\/]+)\/issues(?:\/(\d+))?(\/comments)?\/?$/
        if (!path.matches()) {
            respond(exchange, 404, [message: 'Not Found'])
            return
        }
        String repo = path.group(1)
        // An unknown repository reads as empty and is added to the map, while GitHub answers 404
        // for a repository that does not exist.
        List<Map> repoIssues = issues.get(repo, [])
        Map issue = path.group(2) ? repoIssues.find { it.number as String == path.group(2) } : null
        if (path.group(2) && issue == null) {
            respond(exchange, 404, [message: 'Not Found'])
            return
        }
        if (exchange.requestMethod == 'POST') {
            // Any non-blank Authorization header passes here, while GitHub also rejects invalid
            // credentials with 401.
            if (!exchange.requestHeaders.getFirst('Authorization')?.trim()) {
                respond(exchange, 401, [message: 'Requires authentication'])
                return
            }
            Map body = new JsonSlurper().parse(exchange.requestBody) as Map
            if (path.group(3)) {
                // Comment ids count from 1 within each issue here, while GitHub's comment ids are
                // unique across issues.
                Map comment = [id: issue.comments.size() + 1, body: body.body]
                issue.comments << comment
                respond(exchange, 201, comment + [url: "${issueUrl(repo, issue)}/comments/${comment.id}".toString()])
            } else if (!path.group(2)) {
                Map created = [number: (repoIssues*.number.max() ?: 0) + 1, title: body.title, body: body.body,
                               state : 'open', labels: body.labels ?: [], comments: []]
                repoIssues << created
                respond(exchange, 201, render(repo, created))
            } else {
                respond(exchange, 404, [message: 'Not Found'])
            }
        } else if (path.group(3)) {
            respond(exchange, 200, issue.comments)
        } else if (issue) {
            respond(exchange, 200, render(repo, issue))
        } else {
            Map<String, String> query = (exchange.requestURI.query ?: '').split('&').findAll().collectEntries {
                List<String> pair = it.split('=', 2) as List
                [(pair[0]): pair.size() > 1 ? pair[1] : '']
            }
            List<String> labels = query.labels ? query.labels.split(',') as List : []
            String state = query.state ?: 'open'
            respond(exchange, 200, repoIssues.findAll { Map candidate ->
                (state == 'all' || candidate.state == state) && (candidate.labels as List).containsAll(labels)
            }.collect { render(repo, it) })
        }
    }

    private String issueUrl(String repo, Map issue) {
        "${url}/repos/${repo}/issues/${issue.number}"
    }

    private Map render(String repo, Map issue) {
        [number: issue.number, title: issue.title, body: issue.body, state: issue.state,
         labels: issue.labels.collect { [name: it] }, url: issueUrl(repo, issue), comments: issue.comments.size()]
    }
}
