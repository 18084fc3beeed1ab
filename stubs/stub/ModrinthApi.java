// Modrinth API stand-in: GET /v2/project/<id>/version lists the given versions, newest first; else 404.
package stub;

import java.io.IOException;
import java.net.*;
import java.util.*;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

public class ModrinthApi {
    public static HttpServer start(int port, String projectId, String... versions) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/v2/project/" + projectId + "/version");
            // Each version carries only version_number; real Modrinth versions carry many more
            // fields.
            byte[] body = new ObjectMapper().writeValueAsBytes(found ? Arrays.stream(versions).map(v -> Map.of("version_number", v)).toList() : Map.of());
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
    }
}
