/*
 * Checks that AbstractHttpClient.deleteJson treats a 204 reply with no body as success with an
 * empty map body, using a JDK HttpServer on an ephemeral port.
 */
package oracle.pg.rdbms.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.junit.jupiter.api.Test;

class AbstractHttpClientTest {

  @Test
  void successWithoutBodyIsAnEmptyObject() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", ex -> {
      // A length of -1 tells HttpExchange that no response body follows.
      ex.sendResponseHeaders(204, -1);
      ex.close();
    });
    server.start();
    try {
      // The class is abstract, so an empty anonymous subclass is enough to call its methods.
      AbstractHttpClient client = new AbstractHttpClient(HttpClients.createDefault()) {
      };
      AbstractHttpClient.JsonResponse response =
          client.deleteJson(URI.create("http://localhost:" + server.getAddress().getPort() + "/x"), null, null);
      assertEquals(204, response.getStatusCode());
      assertEquals(Map.of(), response.getBody());
    } finally {
      // Stops the server even when an assert fails, releasing the port.
      server.stop(0);
    }
  }
}
