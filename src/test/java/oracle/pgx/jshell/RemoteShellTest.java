package oracle.pgx.jshell;

import static oracle.pgx.jshell.ShellTest.answered;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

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

      KeyStore keystore = KeyStore.getInstance("PKCS12");
      keystore.load(null, null);
      char[] password = "s3cret".toCharArray();
      byte[] token = GraphServer.generateToken(url, "alice", "wonderland".toCharArray()).getToken().getBytes(StandardCharsets.UTF_8);
      keystore.setEntry(Arguments.AUTH_TOKEN_KEYSTORE_ALIAS, new KeyStore.SecretKeyEntry(new SecretKeySpec(token, "AES")),
          new KeyStore.PasswordProtection(password));
      String path = dir.resolve("token.p12").toString();
      try (OutputStream o = Files.newOutputStream(Path.of(path))) {
        keystore.store(o, password);
      }
      out = answered("s3cret\n", "session != null\n", "-b", url, "-k", path, "--keystore_auth_token").out();
      assertTrue(out.contains("running in remote mode") && out.contains("$1 ==> true"), out);
      out = answered("s3cret\n", "", "-b", url, "-k", path).out();
      assertTrue(out.contains("could not retrieve version info") && out.contains("HTTP 401"), out);
    } finally {
      server.stop();
    }
  }
}
