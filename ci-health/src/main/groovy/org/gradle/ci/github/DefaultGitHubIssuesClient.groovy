/*
 * Reads, creates and comments on GitHub issues through the GitHub REST API, turning JSON responses
 * into GitHubIssue objects via GitHubIssueSerDe. Every constructor reduces its input to one
 * Authorization header value, which is then shared by all requests. Reads go through getText,
 * which sends the headers built by headers(). Writes (create and addComment) open their own
 * HttpURLConnection, POST a JSON body and parse the JSON reply. The build-tool methods only pin
 * the organisation and repository constants before delegating.
 */
package org.gradle.ci.github

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.ci.common.Credentials
import org.gradle.ci.common.model.GitHubIssue

class DefaultGitHubIssuesClient implements GitHubIssuesClient {
    private final String GITHUB_API_URL = System.getProperty("github.api.url", "https://api.github.com")
    /**
     * Both timeouts are in milliseconds, so the limits are 5 seconds to connect and 60 seconds to
     * read.
     */
    private static final int CONNECT_TIMEOUT = 5_000
    private static final int READ_TIMEOUT = 60_000
    public static final String GRADLE_GITHUB_ORG = "gradle"
    public static final String BUILD_TOOL_ISSUES_REPO = "gradle-private"
    private static final Logger LOGGER = Logging.getLogger(DefaultGitHubIssuesClient.class)

    /**
     * Holds the full header value produced by GitHubAuthentication, not a raw token.
     */
    String authHeaderValue

    DefaultGitHubIssuesClient(GitHubAuthentication authentication) {
        this.authHeaderValue = authentication.authenticationHeader
    }

    DefaultGitHubIssuesClient(Credentials credentials) {
        this.authHeaderValue =  new GitHubAuthentication(credentials).authenticationHeader
    }

    DefaultGitHubIssuesClient(String oauthToken) {
        this.authHeaderValue = new GitHubAuthentication(oauthToken).authenticationHeader
    }

    /**
     * Authorization is added only when authHeaderValue is non-null and non-empty (Groovy truth),
     * so reads can still go out without credentials.
     */
    private headers() {
        def headers = [
            Accept: "application/vnd.github.v3+json",
        ]
        if (authHeaderValue) {
            headers << [Authorization: authHeaderValue]
        }
        return headers
    }

    List<GitHubIssue> getForRepo(String orgOrUser, String repo, Map<String, String> params) {
        // Values are joined as they are, with no URL encoding; for example [labels: "a", per_page:
        // "100"] becomes "labels=a&per_page=100", and an empty map leaves a bare trailing "?".
        def query = params.collect {k, v -> "$k=$v"}.join("&")
        def url = new URL("$GITHUB_API_URL/repos/$orgOrUser/$repo/issues?$query")
        def content = getText(url)
        // A single request returns a single page, so any issues beyond that page are not fetched.
        return new JsonSlurper().parseText(content).collect {
            GitHubIssueSerDe.deserializeJson(it)
        }
    }

    List<GitHubIssue> getBuildToolIssues(Map<String, String> params) {
        return getForRepo(GRADLE_GITHUB_ORG, BUILD_TOOL_ISSUES_REPO, params)
    }

    GitHubIssue getBuildToolIssue(String issueNumber) {
        def url = new URL("$GITHUB_API_URL/repos/$GRADLE_GITHUB_ORG/$BUILD_TOOL_ISSUES_REPO/issues/$issueNumber")
        def content = getText(url)
        return GitHubIssueSerDe.deserializeJson(new JsonSlurper().parseText(content))
    }

    /**
     * per_page 100 sets the size of the one page that getForRepo reads.
     */
    List<GitHubIssue> getBuildToolInvalidFailureIssues() {
        getForRepo(
            GRADLE_GITHUB_ORG,
            BUILD_TOOL_ISSUES_REPO,
            [labels: "invalid-build-failure", status: "open", per_page: "100"]
        )
    }

    GitHubIssue create(String orgOrUser, String repo, GitHubIssue issue) {
        LOGGER.quiet("Creating GitHub issue '${issue.title}'")
        String urlStr = "$GITHUB_API_URL/repos/$orgOrUser/$repo/issues"

        String responseText = null

        // Declared outside the try so the finally block can reach it; it stays null if opening the
        // connection throws.
        HttpURLConnection connection = null
        try {
            connection = (new URL(urlStr).openConnection() as HttpURLConnection)
            connection.setRequestMethod("POST")
            connection.setRequestProperty("Accept", "application/vnd.github.v3+json")
            connection.setRequestProperty("Content-Type", "application/vnd.github.v3+json")
            connection.setRequestProperty("Authorization", authHeaderValue)
            // Needed before the output stream can be written; requesting that stream connects, so
            // the later connect() call has no further effect.
            connection.setDoOutput(true)
            connection.setConnectTimeout(CONNECT_TIMEOUT)
            connection.setReadTimeout(READ_TIMEOUT)

            connection.outputStream.withWriter { writer ->
                writer.write(GitHubIssueSerDe.serializeJsonString(issue))
                writer.flush()
            }

            connection.connect()
            // The status is checked before the body is read, since reading the body of an error
            // status throws; any status other than 201 is logged and fails the creation.
            if (connection.getResponseCode() != 201) {
                LOGGER.quiet("Failed to create GitHub issue POST URL $urlStr responded HTTP ${connection.getResponseCode()}: ${connection.getResponseMessage()}")
                throw new IOException("Failed to create GitHub issue: HTTP ${connection.getResponseCode()}")
            }
            responseText = connection.content.text
        } finally {
            // The null-safe call covers a failure in openConnection before connection was
            // assigned.
            connection?.disconnect()
        }

        def json = new JsonSlurper().parseText(responseText)
        LOGGER.quiet("Created ${json.url}")
        return GitHubIssueSerDe.deserializeJson(json)
    }

    GitHubIssue createBuildToolInvalidFailureIssue(GitHubIssue issue) {
        create(GRADLE_GITHUB_ORG, BUILD_TOOL_ISSUES_REPO, issue)
    }

    private String getText(URL url) {
        // Groovy's URL.getText accepts these options as a map and applies them to the connection
        // it opens.
        return url.getText(requestProperties: headers(), connectTimeout: CONNECT_TIMEOUT, readTimeout: READ_TIMEOUT)
    }

    boolean addComment(GitHubIssue issue, String comment) {
        LOGGER.quiet("Adding a comment to GitHub issue '${issue.url}'")
        // The comments endpoint is derived from the issue's own API url, so the issue must carry a
        // url from an earlier response.
        String urlStr = "${issue.url}/comments"

        String responseText = null

        HttpURLConnection connection = null
        try {
            connection = (new URL(urlStr).openConnection() as HttpURLConnection)
            connection.setRequestMethod("POST")
            connection.setRequestProperty("Accept", "application/vnd.github.v3+json")
            connection.setRequestProperty("Content-Type", "application/vnd.github.v3+json")
            connection.setRequestProperty("Authorization", authHeaderValue)
            connection.setDoOutput(true)
            connection.setConnectTimeout(CONNECT_TIMEOUT)
            connection.setReadTimeout(READ_TIMEOUT)

            connection.outputStream.withWriter { writer ->
                writer.write(JsonOutput.toJson([body: comment]))
                writer.flush()
            }

            connection.connect()
            if (connection.getResponseCode() != 201) {
                LOGGER.quiet("Failed to create GitHub issue POST ${urlStr} responded HTTP ${connection.getResponseCode()}: ${connection.getResponseMessage()}")
                // Returning inside try still runs the finally block, so the connection is
                // disconnected on this path as well.
                return false
            }
            responseText = connection.content.text
        } finally {
            connection?.disconnect()
        }

        // The reply describes the new comment, so the url logged here belongs to the comment, not
        // the issue.
        LOGGER.quiet("Created ${new JsonSlurper().parseText(responseText).url}")
        return true
    }
}
