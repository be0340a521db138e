// Stand-in for the app maker's update server and account API, which can't be had here. On 127.0.0.1 it serves
// the config JSON file it is given, XXTEA-encrypted with Constraints' key and base64, to any GET with ?type=ssh,
// and answers GET /auth?pin=<pin> with {"expire": <date>} from a file of "<pin> <date>" lines.
// Both files are read at each request.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.xxtea.XXTEA;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import telritix.soft.dev.util.Constraints;

public class UpdateServer {

    // port 0 takes a free one: server.getAddress().getPort()
    public static HttpServer start(int port, final File config, final File pins) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            if (query.equals("type=ssh")) {
                String json = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
                answer(exchange, 200, XXTEA.encryptToBase64String(json, new Constraints().confpass));
                return;
            }
            if (exchange.getRequestURI().getPath().equals("/auth") && query.startsWith("pin=")) {
                for (String line : Files.readAllLines(pins.toPath())) {
                    String[] entry = line.trim().split("\\s+", 2);
                    if (entry.length == 2 && entry[0].equals(query.substring(4))) {
                        answer(exchange, 200, "{\"expire\": " + JSONObject.quote(entry[1]) + "}");
                        return;
                    }
                }
            }
            answer(exchange, 404, "{\"error\": \"not found\"}");
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
