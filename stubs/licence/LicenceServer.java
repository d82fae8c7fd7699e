// Stand-in for the licence server, which can't be had here: a small JDK HTTP server that always refuses
// every token, naming no verdict. Start: java stubs/licence/LicenceServer.java [port] (8765, as the
// licence_url setting says); the tests start it in-process.
package licence;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {
  public static HttpServer start(int port) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/licence", exchange -> {
      exchange.getRequestBody().readAllBytes();
      byte[] answer = "{\"valid\":false}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
  }
}
