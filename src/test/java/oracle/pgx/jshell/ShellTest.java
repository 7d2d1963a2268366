/*
 * Drives the Shell in-process, with commands fed through its own input stream and prompt answers
 * through System.in. All output and the exit status are captured in a Run. The tests cover option
 * parsing, embedded interactive sessions, scripts with arguments, engine configuration files,
 * keystore secret stores and the builder's prompt check. RemoteShellTest also uses answered and
 * keystore.
 */
package oracle.pgx.jshell;

import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import oracle.pgx.config.VersionConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellTest {

  /** What the shell printed (its streams, System.out and System.err) and the status given to exit, or null. */
  record Run(String out, Integer status) {
  }

  static Run run(String input, String... args) throws Exception {
    return answered("", input, args);
  }

  /** The answers to prompts come from System.in, the commands from the shell's own input. */
  static Run answered(String answers, String input, String... args) throws Exception {
    // The process streams are saved here and restored in finally, so a shell that throws still
    // leaves the real console to later tests.
    PrintStream sysOut = System.out;
    PrintStream sysErr = System.err;
    InputStream sysIn = System.in;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // With autoflush on, every println reaches bytes. System.err goes to the same stream, so
    // errors and output land in one string in the order printed.
    PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
    InputStream in = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));
    // A one-element array lets the exit callback record the status. It stays null when the shell
    // never calls it.
    Integer[] status = { null };
    System.setOut(out);
    System.setErr(out);
    System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
    try {
      // The tests read the output as soon as this constructor returns, so they rely on it running
      // the whole session.
      new Shell(Shell.IMPORTS, Shell.PROMPT, Shell.CONTINUATION_PROMPT, args, out, in, s -> status[0] = s);
    } finally {
      System.setOut(sysOut);
      System.setErr(sysErr);
      System.setIn(sysIn);
    }
    return new Run(bytes.toString(StandardCharsets.UTF_8), status[0]);
  }

  @Test
  void helpVersionAndParseErrors() throws Exception {
    Run help = run("", "--help");
    assertEquals(0, help.status());
    assertTrue(help.out().contains("--pgx_conf PGX_CONF, -c PGX_CONF"), help.out());
    Run version = run("", "--version");
    // --version prints only the version line and never calls exit, while --help exits with 0.
    assertEquals("PGX Shell " + VersionConfig.RELEASE_VERSION, version.out().strip());
    assertNull(version.status());
    Run unknown = run("", "--bogus");
    // Both an unknown option and a script path that doesn't exist give status -1.
    assertEquals(-1, unknown.status());
    assertTrue(unknown.out().contains("pgx: error: unrecognized arguments: '--bogus'"), unknown.out());
    Run missing = run("", "missing.jsh");
    assertEquals(-1, missing.status());
    assertTrue(missing.out().contains("pgx: error: argument script:"), missing.out());
  }

  @Test
  void interactiveEmbedded() throws Exception {
    Run run = run("session.createGraphBuilder().addVertex(1, Map.of(\"name\", \"a\"), \"Person\")."
        + "addVertex(2, Map.of(\"name\", \"b\"), \"Person\").addEdge(1, 2, \"knows\", Map.of()).build(\"g\")\n"
        + "session.getGraphs(Namespace.PRIVATE)\n"
        + "instance.isEngineRunning() && analyst != null\n");
    String out = run.out();
    assertNull(run.status());
    // The banner with the server version must appear before the first prompt.
    assertTrue(out.indexOf("PGX server version: ") < out.indexOf("pgx> "), out);
    assertTrue(out.contains("running in embedded mode") && out.contains("ready to use."), out);
    // $1 is the built graph g, $2 the private graph list holding it, and $3 checks the predefined
    // instance, session and analyst variables.
    assertTrue(out.contains("$2 ==> [g]") && out.contains("$3 ==> true"), out);

    out = run("session != null\n", "--no_banner").out();
    // --no_banner drops the banner and the ready line. --no_connect keeps the ready line but
    // leaves instance, session and analyst null.
    assertTrue(out.contains("$1 ==> true") && !out.contains("PGX Shell") && !out.contains("ready to use."), out);

    out = run("instance == null && session == null && analyst == null\n", "--no_connect").out();
    assertTrue(out.contains("$1 ==> true") && !out.contains("PGX Shell") && out.contains("ready to use."), out);
  }

  @Test
  void scriptWithArguments(@TempDir Path dir) throws Exception {
    String script = Files.writeString(dir.resolve("s.jsh"), "System.out.println(\"args \" + args + \" \" + session.getGraphs(Namespace.PRIVATE))").toString();
    // Given a script, the shell binds the remaining arguments to args and exits with 0 after the
    // script, so the input is never run.
    Run run = run("System.out.println(\"after\")\n", script, "a", "b");
    assertEquals(0, run.status());
    assertTrue(run.out().contains("args [a, b] []") && !run.out().contains("after"), run.out());

    // With --keep_running, the input still runs after the script, and a script given without extra
    // arguments sees an empty args.
    run = run("System.out.println(\"after\")\n", "--keep_running", "-n", script);
    assertTrue(run.out().contains("args [] []") && run.out().contains("after"), run.out());

    // A script that runs /exit 3 makes the shell report status 3.
    Files.writeString(dir.resolve("s.jsh"), "/exit 3");
    assertEquals(3, run("", script).status());
  }

  @Test
  void engineConfig(@TempDir Path dir) throws Exception {
    Path good = Files.writeString(dir.resolve("good.json"), "{\"max_active_sessions\": 3}");
    String out = run("instance.getPgxConfig().getValues()\n", "-n", "--pgx_conf", good.toString()).out();
    // The value set in the file is read back from the running engine's configuration.
    assertTrue(out.contains("$1 ==> {MAX_ACTIVE_SESSIONS=3}"), out);

    Path bad = Files.writeString(dir.resolve("bad.json"),
        "{\"authorization\": [{\"pgx_user\": \"u\", \"pgx_permissions\": [{\"preloaded_graph\": \"h\"}]}]}");
    // An authorization entry naming an unknown preloaded graph h stops the engine from starting.
    // The shell prints that error and still accepts commands, with instance null.
    out = run("instance == null\n", "-n", "--pgx_conf", bad.toString()).out();
    assertTrue(out.contains(getMessage("AUTH_UNKNOWN_PRELOADED_GRAPH", "h")) && out.contains("$1 ==> true"), out);
  }

  /** A PKCS12 keystore with the password "s3cret" holding the secret under the alias. */
  static Path keystore(Path path, String alias, byte[] secret) throws Exception {
    KeyStore keystore = KeyStore.getInstance("PKCS12");
    // Loading from null creates an empty keystore. The same password protects both the entry and
    // the file.
    keystore.load(null, null);
    char[] password = "s3cret".toCharArray();
    keystore.setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(secret, "AES")),
        new KeyStore.PasswordProtection(password));
    try (OutputStream out = Files.newOutputStream(path)) {
      keystore.store(out, password);
    }
    return path;
  }

  @Test
  void secretStore(@TempDir Path dir) throws Exception {
    Path path = keystore(dir.resolve("secrets.p12"), "db", new byte[16]);
    String out = answered("s3cret\n", "session != null\n", "-n", "--secret_store", path.toString()).out();
    // The keystore password is read from System.in. A wrong one prints "cannot open keystore" and
    // the shell goes on with session null.
    assertTrue(out.contains("enter password for keystore " + path) && out.contains("$1 ==> true"), out);

    out = answered("wrong\n", "session == null\n", "-n", "--secret_store", path.toString()).out();
    assertTrue(out.contains("cannot open keystore " + path) && out.contains("$1 ==> true"), out);
  }

  @Test
  void builderNeedsPrompt() {
    // A builder that has a continuation prompt but no main prompt throws IllegalStateException
    // with the JSHELL_PROMPT_MISSING message when run.
    assertEquals(getMessage("JSHELL_PROMPT_MISSING"), assertThrows(IllegalStateException.class,
        () -> Shell.builder().withContinuationPrompt("> ").withArguments(new String[0]).run()).getMessage());
  }
}
