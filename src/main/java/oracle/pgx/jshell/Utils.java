package oracle.pgx.jshell;

import java.io.Console;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.pg.rdbms.GraphServer;
import oracle.pgx.api.Analyst;
import oracle.pgx.api.Pgx;
import oracle.pgx.api.PgxSession;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.api.admin.StartupLogging;
import oracle.pgx.common.util.AuthCertUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import oracle.pgx.common.util.Versions;
import oracle.pgx.config.ClientConfigBuilder;
import oracle.pgx.config.InteractionMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions for the PGX shell.
 */
public class Utils {

    /**
     * Logs under Shell's logger name, not Utils.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Shell.class);

    // Escape Character
    private static final String ESC = "\u001b";
    // Colors for Foreground
    private static final String RED = "31";
    // Styles
    private static final String BOLD = "1";
    // Reset modifiers back to default terminal values
    private static final String RESET = "0";

    /**
     * ANSI SGR sequences: RED_COMMAND is ESC "[31m", BOLD_COMMAND is ESC "[0;1m" (reset, then
     * bold), RESET_COMMAND is ESC "[0m".
     */
    private static final String RED_COMMAND = ESC + "[" + RED + "m";
    private static final String BOLD_COMMAND = ESC + "[" + RESET + ";" + BOLD + "m";
    private static final String RESET_COMMAND = ESC + "[" + RESET + "m";

    /**
     * Creates a {@link ServerInstance} from {@link Arguments}.
     *
     * @param arguments command line arguments.
     * @return the server instance.
     * @throws ExecutionException   if creating the server fails.
     * @throws InterruptedException if creating the server fails.
     */
    public static ServerInstance createInstance(Arguments arguments)
        throws ExecutionException, InterruptedException, IOException {
        // first set trust store if given
        String password = null;
        // Must be set before Pgx.getInstance, so that the TLS setup for the connection sees the
        // trust store.
        if (StringUtils.isNotEmpty(arguments.truststore)) {
            System.setProperty("javax.net.ssl.trustStore", arguments.truststore);
        }

        // if a keystore path is given, retrieve its password
        if (StringUtils.isNotEmpty(arguments.keystore)) {
            // May be null. The token lookup below then passes null as the keystore password.
            char[] passwordArray = getKeyStorePassword(arguments.keystore);
            password = passwordArray != null ? new String(passwordArray) : null;
        }

        // if keystore_auth_token and we're talking to a remote client with a keystore.
        // get the auth token out of the keystore
        String token = null;
        // A token is read only for a remote instance (base URL set) with a keystore and the
        // --keystore_auth_token flag; otherwise it stays null.
        if (StringUtils.isNotEmpty(arguments.baseUrl)
            && StringUtils.isNotEmpty(arguments.keystore)
            && arguments.keystoreAuthToken) {
            try {
                token =
                    AuthCertUtils.getPasswordFromKeystore(
                        arguments.keystore,
                        password == null ? null : password.toCharArray(),
                        Arguments.AUTH_TOKEN_KEYSTORE_ALIAS
                    );
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
                // Logged, echoed to an interactive console, and then rethrown as
                // ExecutionException with the keystore path.
                LOG.error(e.getMessage());
                String message = "error reading authentication token from keystore " + arguments.keystore;
                printLineToConsole(message);
                throw new ExecutionException(message, e);
            }
        }
        // An unknown interaction mode fails inside valueOf here, before any connection is made.
        ClientConfigBuilder builder = ClientConfigBuilder
            .forBaseUrl(arguments.baseUrl)
            .setPrefetchSize(arguments.prefetchSize)
            .setUploadBatchSize(arguments.uploadBatchSize)
            .setRemoteFutureTimeout(arguments.remoteFutureTimoutMillis)
            .setRemoteFuturePendingRetryInterval(arguments.pendingRetryIntervalMillis)
            .setEnableCctrace(arguments.cctrace)
            .setMaxClientHttpConnections(arguments.maxConnections)
            .setClientServerInteractionMode(
                InteractionMode.valueOf(arguments.interactionMode.toUpperCase())
            )
            .setCreatePartitionedGraphsWithGraphBuilder(arguments.createPartitionedGraphsWithGraphBuilder)
            .setAccessToken(token);
        // With a user for a remote instance, log in with the password prompted for.
        ServerInstance instance = StringUtils.isNotEmpty(arguments.baseUrl) && arguments.username != null
            ? GraphServer.getInstance(builder.build(), arguments.username, getUsernamePassword(arguments.username))
            : Pgx.getInstance(
            builder.build()
        );
        // The engine is started only for an embedded instance that is not already running. The
        // config stream is closed as soon as startEngine returns.
        if (instance.isEmbeddedInstance() && !instance.isEngineRunning()) {
            if (arguments.pgxConf != null) {
                try (InputStream is = new FileInputStream(arguments.pgxConf)) {
                    instance.startEngine(is);
                }
            } else {
                instance.startEngine();
            }
        }
        return instance;
    }

    /**
     * Writes the provided text to the console when used interactively. When stdout is redirected it's silently ignored.
     */
    private static void printLineToConsole(String message) {
        // System.console is null when input or output is redirected, so the message is dropped
        // then.
        Console console = System.console();
        if (console != null) {
            console.printf("%s\n", message);
        }
    }

    /**
     * Reads the keystore password in interactive mode.
     *
     * @param keystore keystore location.
     * @throws IllegalArgumentException if the keystore cannot be opened.
     */
    private static char[] getKeyStorePassword(String keystore) throws ExecutionException {
        // Every failure, including a failed password prompt, surfaces as IllegalArgumentException
        // naming the keystore.
        try {
            return AuthCertUtils.checkJksKeystorePassword(
                keystore,
                AuthCertUtils.getSystemConsole(),
                true
            );
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot open keystore " + keystore, e);
        }
    }

    /**
     * Reads a user password in interactive mode. Password may be empty.
     *
     * @param username user name
     * @throws ExecutionException if any exception occurred.
     */
    private static char[] getUsernamePassword(String username) throws ExecutionException {
        try {
            return AuthCertUtils.promptUserForPassword(
                "enter password for user " + username + " (press Enter for no password)",
                AuthCertUtils.getSystemConsole()
            );
        } catch (UnsupportedOperationException e) {
            LOG.error(e.getMessage());
            String message = "cannot authenticate user " + username;
            printLineToConsole(message);
            throw new ExecutionException(message, e);
        }
    }

    public static PgxSession createSession(ServerInstance instance, Arguments arguments)
        throws ExecutionException, InterruptedException {

        // Null timeouts are passed through unchanged. Given values are read as seconds.
        PgxSession session = instance.createSession(
            "pgxShell",
            arguments.idleTimeoutSecs,
            arguments.taskTimeoutSecs,
            TimeUnit.SECONDS
        );
        String secretStore = arguments.secretStore;
        // Registering the secret store prompts for its password the same way as --keystore.
        if (secretStore != null) {
            session.registerKeystore(
                secretStore,
                getKeyStorePassword(secretStore)
            );
        }

        // Closes the session when the JVM shuts down, including through the System.exit calls made
        // by Shell.
        Runtime
            .getRuntime()
            .addShutdownHook(
                new Thread() {
                    @Override
                    public void run() {
                        if (session != null) {
                            session.close();
                        }
                    }
                }
            );
        return session;
    }

    public static Analyst createAnalyst(PgxSession session) {
        return session.createAnalyst();
    }

    /**
     * A null instance prints nothing. A failed version lookup is logged as a warning and does not
     * stop startup.
     */
    public static void printVersionBanner(ServerInstance instance) {
        if (instance != null) {
            String versionInfo = null;
            String shellVersion = Versions.getVersionOf(Shell.class);
            try {
                versionInfo =
                    StartupLogging.createVersionInfoString(
                        Utils::red,
                        shellVersion,
                        instance
                    );
            } catch (Exception e) {
                LOG.warn("could not retrieve version info from server", e);
            }
            if (versionInfo != null) {
                System.out.println(versionInfo);
            }
        }
    }

    public static void printHelpInfo() {
        System.out.println("For an introduction type: " + bold("/help intro"));
    }

    public static void printAvailableVariables() {
        String instance = bold("instance");
        String session = bold("session");
        String analyst = bold("analyst");
        System.out.println(
            "Variables " + instance + ", " + session + ", and " + analyst + " ready to use."
        );
    }

    /**
     * Print text in red.
     *
     * @param text the text
     * @return the text in red
     */
    public static String red(String text) {
        // Windows gets the plain text with no escape codes. bold does the same.
        if (SystemUtils.IS_OS_WINDOWS) {
            return text;
        } else {
            return RED_COMMAND + text + RESET_COMMAND;
        }
    }

    /**
     * Print text in bold.
     *
     * @param text the text
     * @return the text in bold
     */
    public static String bold(String text) {
        if (SystemUtils.IS_OS_WINDOWS) {
            return text;
        } else {
            return BOLD_COMMAND + text + RESET_COMMAND;
        }
    }

    /**
     * Split a string into string arguments by splitting at whitespace.
     *
     * @param args the arguments as string
     * @return array of string arguments
     */
    public static String[] splitArgs(String args) {
        String[] argsArray;
        // "".split would give [""], so empty input is mapped to an empty array. Leading whitespace
        // still yields an empty first item: " a" gives ["", "a"].
        if (args.length() == 0) {
            argsArray = new String[] {};
        } else {
            argsArray = args.split("\\s+");
        }
        return argsArray;
    }
}
