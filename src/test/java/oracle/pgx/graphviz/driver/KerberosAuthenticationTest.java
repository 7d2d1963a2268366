/*
 * Tests getKerberosTicket with an okinit location, a cache directory and a cache-size limit of 2.
 * The ticket comes back Base64-encoded. Cases cover an explicit cache file, a call without one, a
 * wrong password, a user name starting with a dash, and refusal once the cache directory is full.
 */
package oracle.pgx.graphviz.driver;

import static oracle.pgx.graphviz.driver.KerberosAuthentication.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KerberosAuthenticationTest {

  /**
   * Decodes the returned Base64 ticket into text. A null path is passed on as null.
   */
  static String ticket(Map<String, Object> props, Path path, String user, String password) {
    String b64 = getKerberosTicket(props, path == null ? null : path.toString(), user, password);
    return new String(Base64.getDecoder().decode(b64));
  }

  @Test
  void ticketFromOkinit(@TempDir Path cache) throws Exception {
    Map<String, Object> props = Map.of(KERBEROS_OKINIT_LOCATION, Paths.get("stubs/bin/okinit").toAbsolutePath().toString(),
        KERBEROS_CACHE_DIR, cache.toString(), KERBEROS_MAX_CACHE_SIZE, "2");
    Path own = cache.resolve("own");
    assertEquals("STANDIN-KERBEROS-TICKET\nprincipal=scott\n", ticket(props, own, "scott", "tiger"));
    assertTrue(Files.exists(own));
    assertEquals("STANDIN-KERBEROS-TICKET\nprincipal=alice\n", ticket(props, null, "alice", "wonderland"));
    // Only the explicit cache file remains, so the call without a path leaves no file in the
    // directory.
    assertEquals(1, cache.toFile().list().length);

    assertEquals("Kerberos ticket could not be generated.",
        assertThrows(IllegalArgumentException.class, () -> ticket(props, null, "scott", "lion")).getMessage());
    assertEquals("Kerberos user name must not start with '-'.",
        assertThrows(IllegalArgumentException.class, () -> ticket(props, null, "-c", "tiger")).getMessage());

    // With this extra file the directory holds two entries, which reaches the limit of 2, so the
    // new session is refused and its cache file is never created.
    Files.createFile(cache.resolve("other"));
    Path refused = cache.resolve("refused");
    assertTrue(assertThrows(RuntimeException.class, () -> ticket(props, refused, "scott", "tiger"))
        .getMessage().startsWith("Maximum number of kerberos sessions reached."));
    assertFalse(Files.exists(refused));
  }
}
