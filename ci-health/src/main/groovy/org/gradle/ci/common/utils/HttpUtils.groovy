/*
 * Builds an HTTP Basic authorization header value by Base64-encoding the credentials'
 * "username:password".
 */
package org.gradle.ci.common.utils

import org.gradle.ci.common.Credentials

final class HttpUtils {

    private HttpUtils() {}

    static String createBasicAuthHeader(Credentials credentials) {
        return "Basic " + "${credentials.username}:${credentials.password}".getBytes().encodeBase64().toString()
    }
}
