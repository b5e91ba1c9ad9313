// Stand-in for Discord's bot API on 127.0.0.1: takes the one call the mod makes, a message posted
// to /api/v9/channels/<id>/messages, checks the bot token and prints each message it gets.
package discord;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

public class DiscordStandIn {
    /** Arguments: port, bot token. */
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v9/channels/", exchange -> {
            int code = 401;
            byte[] answer = "{\"message\": \"401: Unauthorized\"}".getBytes();
            if (("Bot " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 200;
                answer = exchange.getRequestBody().readAllBytes();
                System.out.println(exchange.getRequestURI().getPath().split("/")[4] + ": " + new String(answer, "UTF-8"));
            }
            exchange.sendResponseHeaders(code, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }
}
