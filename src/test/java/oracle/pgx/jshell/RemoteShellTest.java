/*
 * Runs the shell in remote mode against a GraphServerStandin, first logging on with a password
 * read from the prompt answers, then with a token kept in a PKCS12 keystore. The same keystore
 * without --keystore_auth_token is expected to fail with HTTP 401 when the shell fetches the
 * version info.
 */
package oracle.pgx.jshell;

import static oracle.pgx.jshell.ShellTest.answered;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import oracle.pg.rdbms.GraphServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GraphServerStandin;

class RemoteShellTest {

  @Test
  void passwordLoginAndKeystoreToken(@TempDir Path dir) throws Exception {
    GraphServerStandin server = new GraphServerStandin(0, null);
    String url = server.getUrl();
    try {
      String out = answered("tiger\n", "instance.getBaseUrl()\n", "-b", url, "-u", "scott").out();
      assertTrue(out.contains("enter password for user scott") && out.contains("running in remote mode")
          && out.contains("$1 ==> \"" + url + "\""), out);

      // The token comes from GraphServer.generateToken for another user. It is stored as the
      // secret under the alias Arguments expects, and the answer s3cret opens the keystore that
      // ShellTest.keystore writes.
      byte[] token = GraphServer.generateToken(url, "alice", "wonderland".toCharArray()).getToken()
          .getBytes(StandardCharsets.UTF_8);
      String path = ShellTest.keystore(dir.resolve("token.p12"), Arguments.AUTH_TOKEN_KEYSTORE_ALIAS, token).toString();
      out = answered("s3cret\n", "session != null\n", "-b", url, "-k", path, "--keystore_auth_token").out();
      assertTrue(out.contains("running in remote mode") && out.contains("$1 ==> true"), out);
      out = answered("s3cret\n", "", "-b", url, "-k", path).out();
      assertTrue(out.contains("could not retrieve version info") && out.contains("HTTP 401"), out);
    } finally {
      server.stop();
    }
  }
}
