/*
 * Stand-in, on this machine, for the two servers that cryptomark talks to and that can't be reached
 * here: the explorer's REST API (RestClient: getdifficulty, and getwork to fetch work with GET and
 * submit it with PUT) and the Bitcoin difficulty query (BitcoinApiClient: a plain-text number).
 * It runs from the JDK alone:
 *
 *     java stubs/MiningServers.java PORT XPM_DIFFICULTY BTC_DIFFICULTY
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiningServers {
    private static final SecureRandom random = new SecureRandom();
    private static final Set<String> handedOut = ConcurrentHashMap.newKeySet();
    private static final Pattern submittedData = Pattern.compile("\"data\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        double xpmDifficulty = Double.parseDouble(args[1]);
        double btcDifficulty = Double.parseDouble(args[2]);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/rest/blockchain/getdifficulty",
                exchange -> answer(exchange, 200, "{\"result\": " + xpmDifficulty + "}"));
        server.createContext("/q/getdifficulty", exchange -> answer(exchange, 200, String.valueOf(btcDifficulty)));
        server.createContext("/api/rest/mining/getwork", MiningServers::getwork);
        server.start();
        System.out.println("serving on http://127.0.0.1:" + port);
    }

    /** GET hands out fresh random work; PUT accepts data that was handed out and refuses any other. */
    private static void getwork(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            String data = hex(32);
            handedOut.add(data);
            answer(exchange, 200, "{\"result\": {\"data\": \"" + data + "\", \"header\": \"" + hex(80) + "\"}, \"error\": null}");
        } else if (exchange.getRequestMethod().equals("PUT")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher data = submittedData.matcher(body);
            if (data.find() && handedOut.contains(data.group(1))) {
                answer(exchange, 200, "{\"result\": true, \"error\": null}");
            } else {
                answer(exchange, 200, "{\"result\": null, \"error\": {\"code\": -1, \"message\": \"unknown work\"}}");
            }
        } else {
            answer(exchange, 405, "");
        }
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
