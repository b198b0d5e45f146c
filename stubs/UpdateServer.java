/*
 * Stand-in for the update server (K.API_VERSION), which can't be had here. It answers every POST
 * with the version it was started with and no download address.
 * Run: java stubs/UpdateServer.java PORT VERSION, then start the app with
 * -Dcast.api.version=http://127.0.0.1:PORT/api/cast/version
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        String version = args.length > 1 ? args[1] : "1.0";
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        s.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] b = ("{\"code\":0,\"data\":{\"version\":\"" + version.replace("\"", "") + "\"}}").getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        System.out.println("update stand-in answering version " + version + " on 127.0.0.1:" + args[0]);
    }
}
