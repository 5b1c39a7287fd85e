/*
 * Part of the stand-in servers (not any real product): a JSON HTTP server on this machine's
 * loopback address that hands every request to the subclass.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput

abstract class JsonServer {
    HttpServer server

    JsonServer start(int port = 0) {
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext('/') { HttpExchange exchange ->
            try {
                synchronized (this) {
                    handle(exchange)
                }
            } catch (Exception e) {
                respond(exchange, 500, [message: e.toString()])
            }
        }
        server.start()
        this
    }

    String getUrl() {
        "http://localhost:${server.address.port}"
    }

    void stop() {
        server.stop(0)
    }

    protected abstract void handle(HttpExchange exchange)

    protected static void respond(HttpExchange exchange, int status, Object body) {
        byte[] bytes = JsonOutput.toJson(body).getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', 'application/json')
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }
}
