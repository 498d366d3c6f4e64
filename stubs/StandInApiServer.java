/*
 * A plain stand-in for the identity API server, for trying SIDHttpNet where the real servers
 * cannot be reached. It is not the real API: it checks nothing and keeps nothing. For every
 * request, under /v1/ and /v2/ alike, it answers 200 with a JSON body built from that request:
 * the method, the path and what it received (a JSON body as it came, any other body by its
 * content type and byte count). Its answer to a POST to .../upload also holds upload_url, a URL
 * on this stand-in that takes the PUT of the upload.
 *
 * Run: java stubs/StandInApiServer.java [port]   (port 8080 when none is given, loopback only)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInApiServer {
    private static final Pattern FILE_NAME = Pattern.compile("\"file_name\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StandInApiServer::answer);
        server.start();
        System.out.println("Stand-in API server on http://localhost:" + port + "/v1/");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] received = exchange.getRequestBody().readAllBytes();
        String text = new String(received, StandardCharsets.UTF_8);

        StringBuilder json = new StringBuilder("{\"method\":").append(quote(method))
                .append(",\"path\":").append(quote(path)).append(",\"received\":");
        if (contentType != null && contentType.startsWith("application/json")) {
            json.append(text);
        } else {
            json.append("{\"content_type\":").append(contentType == null ? "null" : quote(contentType))
                    .append(",\"bytes\":").append(received.length).append('}');
        }
        Matcher fileName = FILE_NAME.matcher(text);
        if (method.equals("POST") && path.endsWith("/upload") && fileName.find()) {
            String uploadUrl = "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/uploads/" + fileName.group(1);
            json.append(",\"upload_url\":").append(quote(uploadUrl));
        }
        byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);

        System.out.println(method + " " + path + " (" + received.length + " bytes)");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
