/*
 * Stand-in for the licence server (K.API_VERIFY), which can't be had here. It always refuses:
 * every POST gets {"code":404,"message":"卡密不存在"} whatever the card code, so no licence is ever
 * granted. Run: java stubs/LicenseServer.java PORT, then start the app with
 * -Dcast.api.verify=http://127.0.0.1:PORT/api/cast/verify
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        s.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] b = "{\"code\":404,\"message\":\"卡密不存在\"}".getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        System.out.println("licence stand-in (always refuses) on 127.0.0.1:" + args[0]);
    }
}
