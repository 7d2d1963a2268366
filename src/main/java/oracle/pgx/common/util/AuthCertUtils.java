package oracle.pgx.common.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Passwords for keystores and users, read from the console, and secrets read from keystores.
 */
public final class AuthCertUtils {
  private AuthCertUtils() {
  }

  /**
   * Reads a password after showing a prompt.
   */
  public interface PasswordConsole {
    char[] readPassword(String prompt);
  }

  /**
   * @return a console that reads from {@link System#console()} when there is one, else a line from
   *     {@link System#in} after printing the prompt
   */
  public static PasswordConsole getSystemConsole() {
    return prompt -> {
      Console console = System.console();
      if (console != null) {
        return console.readPassword("%s: ", prompt);
      }
      System.out.print(prompt + ": ");
      System.out.flush();
      // The process's own (buffered) standard input is read unbuffered from its descriptor, so that no input
      // beyond the line is taken from the shell that reads it next.
      InputStream in = System.in.getClass() == BufferedInputStream.class ? new FileInputStream(FileDescriptor.in)
          : System.in;
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      try {
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
          line.write(b);
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      return line.toString(StandardCharsets.UTF_8).replace("\r", "").toCharArray();
    };
  }

  /**
   * Opens the keystore with the empty password first; if that fails and {@code prompt} is set, asks for the
   * password and opens it with that.
   *
   * @return the password that opened the keystore
   */
  public static char[] checkJksKeystorePassword(String path, PasswordConsole console, boolean prompt)
      throws IOException, GeneralSecurityException {
    char[] password = new char[0];
    try {
      KeyStore.getInstance(new File(path), password);
    } catch (IOException e) {
      if (!prompt) {
        throw e;
      }
      password = promptUserForPassword("enter password for keystore " + path, console);
      KeyStore.getInstance(new File(path), password);
    }
    return password;
  }

  /**
   * @return the secret key stored under the alias, as text
   */
  public static String getPasswordFromKeystore(String path, char[] password, String alias)
      throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
    try {
      Key key = KeyStore.getInstance(new File(path), password).getKey(alias, password);
      if (key == null) {
        throw new KeyStoreException("no key " + alias + " in keystore " + path);
      }
      return new String(key.getEncoded(), StandardCharsets.UTF_8);
    } catch (UnrecoverableKeyException e) {
      throw new KeyStoreException(e);
    }
  }

  public static char[] promptUserForPassword(String prompt, PasswordConsole console) {
    return console.readPassword(prompt);
  }
}
