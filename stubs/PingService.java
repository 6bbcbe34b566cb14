// Stand-in for the web ping service that ServerList asks (wap.pingservice.example), which can't be
// had here. Run it as "java stubs/PingService.java PORT"; the app's JVM reaches it with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. For ping.dll it resolves the host and probes it
// a few times, answering in lines joined with a backslash and n, as ServerList.unescapeResult reads.

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;

public class PingService {

    static final int PROBES = 4;
    static final int TIMEOUT_MS = 2000;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/!java/ping/ping.dll", exchange -> {
            String host = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("host=")) {
                    host = URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
            byte[] body = ping(host).getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    static String ping(String host) {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        }
        catch (UnknownHostException e) {
            return "Server " + host + " nelze najit";
        }
        String out = "Ping " + host + " [" + address.getHostAddress() + "]";
        int answered = 0;
        for (int i = 1; i <= PROBES; i++) {
            long start = System.currentTimeMillis();
            boolean reached;
            try {
                reached = address.isReachable(TIMEOUT_MS);
            }
            catch (IOException e) {
                reached = false;
            }
            if (reached) {
                answered++;
                out += "\\n" + i + ": odpoved za " + (System.currentTimeMillis() - start) + " ms";
            }
            else {
                out += "\\n" + i + ": bez odpovedi";
            }
        }
        return out + "\\nOdpovedelo " + answered + " z " + PROBES;
    }
}
