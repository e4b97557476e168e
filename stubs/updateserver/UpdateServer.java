// Stand-in for the update server that the wcl_update_app library asks (no such server can be had):
// a JDK-only HTTP server on 127.0.0.1 serving the update info as JSON at /update.json and the
// package file at /laser.apk. Start it from a test with start(...) and point the app at it with
// System.setProperty(UpdateAppUtils.URL_PROPERTY, server.url()), or run main() for the default
// address http://127.0.0.1:8765/update.json:
//   java -cp <classes> updateserver.UpdateServer [port [versionCode [versionName [file]]]]
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

public class UpdateServer {
    public static final int DEFAULT_PORT = 8765;
    private final HttpServer server;

    private UpdateServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Serves versionCode/versionName/updateDate and the package bytes on 127.0.0.1:port (0 picks a
     * free port). The served ApkSize is the package's size in KB, rounded up.
     */
    public static UpdateServer start(int port, int versionCode, String versionName, String updateDate, byte[] apk) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String json = "{\"VersionCode\":" + versionCode
                + ",\"VersionName\":\"" + escape(versionName)
                + "\",\"UpdateDate\":\"" + escape(updateDate)
                + "\",\"ApkSize\":" + (apk.length + 1023) / 1024
                + ",\"ApkUrl\":\"/laser.apk\"}";
        http.createContext("/update.json", exchange -> send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8)));
        http.createContext("/laser.apk", exchange -> send(exchange, "application/vnd.android.package-archive", apk));
        http.start();
        return new UpdateServer(http);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The update info's address, the value for UpdateAppUtils.URL_PROPERTY. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int versionCode = args.length > 1 ? Integer.parseInt(args[1]) : 2;
        String versionName = args.length > 2 ? args[2] : "2.0";
        byte[] apk = args.length > 3 ? Files.readAllBytes(Paths.get(args[3]))
                : "placeholder package served by the update server stand-in\n".getBytes(StandardCharsets.UTF_8);
        UpdateServer server = start(port, versionCode, versionName, LocalDate.now().toString(), apk);
        System.out.println("update server: " + server.url() + " (version " + versionCode + " \"" + versionName + "\")");
    }
}
