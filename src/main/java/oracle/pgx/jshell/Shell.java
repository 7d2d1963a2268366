package oracle.pgx.jshell;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jdk.jshell.tool.JavaShellToolBuilder;

import oracle.pgx.common.util.ErrorMessages;
import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class wires our own imports, replications and functions from {@link Utils} together with the
 * JShell environment and starts the shell.
 */
public class Shell {

    public static final String PROMPT = "pgx> ";
    public static final String CONTINUATION_PROMPT = "...> ";

    // @formatter:off
    public static final String[] IMPORTS = {
        "import java.io.*",
        "import java.math.*",
        "import java.net.*",
        "import java.nio.file.*",
        "import java.util.*",
        "import java.util.concurrent.*",
        "import java.util.function.*",
        "import java.util.prefs.*",
        "import java.util.regex.*",
        "import java.util.stream.*",
        "import net.sourceforge.argparse4j.ArgumentParsers",
        "import org.apache.commons.io.*",
        "import ch.qos.logback.classic.Level",
        "import ch.qos.logback.classic.Logger",
        "import org.slf4j.Logger",
        "import org.slf4j.LoggerFactory",
        "import oracle.pgx.common.*",
        "import oracle.pgx.common.auth.*",
        "import oracle.pgx.common.mutations.*",
        "import oracle.pgx.common.types.*",
        "import oracle.pgx.api.*",
        "import oracle.pgx.api.admin.*",
        "import oracle.pgx.config.*",
        "import oracle.pgx.api.filter.*",
        "import oracle.pgx.api.PgxGraph.SortOrder",
        "import oracle.pgx.api.PgxGraph.Degree",
        "import oracle.pgx.api.PgxGraph.Mode",
        "import oracle.pgx.api.PgxGraph.SelfEdges",
        "import oracle.pgx.api.PgxGraph.MultiEdges",
        "import oracle.pgx.api.PgxGraph.TrivialVertices",
        "import oracle.pgx.jshell.*"
    };
    // @formatter:on

    private static final Logger LOG = LoggerFactory.getLogger(Shell.class);

    /**
     * Build a shell with args read from the command line. If the help option is given, the help will be printed to
     * standard output and the JVM exited.
     *
     * @param imports  additional imports to make when running jshell.
     * @param prompt   command line prompt.
     * @param args     command line arguments.
     * @throws Exception exception if starting the shell fails.
     */
    Shell(
        String[] imports,
        String prompt,
        String continuationPrompt,
        String[] args
    ) throws Exception {
        // Defaults to the process streams. The next constructor adds System::exit as the exit
        // function.
        this(imports, prompt, continuationPrompt, args, System.out, System.in);
    }

    /**
     * Build a shell with stdin, stdout from custom streams.
     *
     * @param imports  additional imports to make when running jshell.
     * @param prompt   command line prompt.
     * @param args     command line arguments.
     * @param stdout   facility to print to standard out.
     * @param stdin    facility to read from standard in.
     * @throws Exception exception if starting the shell fails.
     */
    Shell(
        String[] imports,
        String prompt,
        String continuationPrompt,
        String[] args,
        PrintStream stdout,
        InputStream stdin
    ) throws Exception {
        // Passing System::exit here means help, script completion and parse errors end the JVM.
        // Injecting another IntConsumer keeps the JVM alive.
        this(
            imports,
            prompt,
            continuationPrompt,
            args,
            stdout,
            stdin,
            System::exit
        );
    }

    /**
     * Build a shell with stdin, stdout from custom streams and a custom exit function.
     *
     * @param imports  additional imports to make when running jshell.
     * @param prompt   command line prompt.
     * @param args     command line arguments.
     * @param stdout   facility to print to standard out.
     * @param stdin    facility to read from standard in.
     * @param exit     exit function called before shutting down.
     * @throws Exception exception if starting the shell fails.
     */
    Shell(
        String[] imports,
        String prompt,
        String continuationPrompt,
        String[] args,
        PrintStream stdout,
        InputStream stdin,
        IntConsumer exit
    ) throws Exception {
        ArgumentParser parser = ArgumentParsers.newFor("pgx").addHelp(false).build();
        try {
            Arguments arguments = Arguments.parseArgs(parser, args);
            // Help ends through exit(0). Version only prints, so the constructor just returns.
            if (arguments.help) {
                parser.printHelp();
                exit.accept(0);
            } else if (arguments.version) {
                parser.printVersion();
            } else if (arguments.script != null) {
                Path startupFile = replicateStartupScript(imports, prompt, continuationPrompt);
                Path scriptFile = createScriptFile(arguments);
                // System properties are the channel that reaches the script, because "--execution
                // local" runs snippets in this JVM. Joining with spaces loses grouping: ["a
                // b","c"] becomes "a b c", which Utils.splitArgs turns back into three items.
                System.setProperty("args", join(args));
                // scriptArgs may be null when no script arguments follow, and join maps that to
                // "".
                System.setProperty("scriptArgs", join(arguments.scriptArgs));
                // The script path comes last so that JShell loads it after the startup file with
                // the imports.
                String[] toolArguments = {
                    "--execution",
                    "local",
                    "--class-path",
                    getClassPath(),
                    "--startup",
                    startupFile.toString(),
                    scriptFile.toString(),
                };
                int status = JavaShellToolBuilder.builder()
                    .in(stdin, null)
                    .out(stdout)
                    .start(toolArguments);
                // JShell's status becomes the process exit status in script mode.
                exit.accept(status);
            } else {
                // Interactive mode: the status is not used, and the constructor returns once the
                // JShell session ends.
                Path startupFile = replicateStartupScript(imports, prompt, continuationPrompt);
                System.setProperty("args", join(args));
                String[] toolArguments = {
                    "--execution",
                    "local",
                    "--class-path",
                    getClassPath(),
                    "--startup",
                    startupFile.toString(),
                    "--feedback",
                    "pgx"
                };
                JavaShellToolBuilder.builder()
                    .in(stdin, null)
                    .out(stdout)
                    .start(toolArguments);
            }
        } catch (ArgumentParserException e) {
            // handleError reports the problem through the parser. The exit code is -1, as distinct
            // from 0 for help.
            e.getParser().handleError(e);
            exit.accept(-1);
        }
    }

    /**
     * Fills the placeholders of the bundled startup.jsh and writes the result to a temp file that
     * JShell loads through --startup.
     */
    private static Path replicateStartupScript(
        String[] imports,
        String prompt,
        String continuationPrompt
    ) throws IOException {
        // The suffix is used as given, with no dot added. The file is removed when the JVM exits.
        Path tempFile = Files.createTempFile("startup", "jsh");
        tempFile.toFile().deleteOnExit();

        try (
            InputStream inputStream = Shell.class.getClassLoader().getResourceAsStream("startup.jsh")
        ) {
            // getResourceAsStream returns null when startup.jsh is not on the class path.
            if (inputStream == null) {
                throw new IllegalStateException(ErrorMessages.getMessage("CANNOT_OPEN_STARTUP"));
            }
            String startup = IOUtils.toString(inputStream, Charsets.UTF_8);

            // One import per line, so each is read as its own snippet.
            String delimiter = System.lineSeparator();
            String importsConcat = String.join(delimiter, imports);
            // String.replace is literal, not regex, and replaces every occurrence of each
            // placeholder.
            String startupWithImports = startup
                .replace("@@IMPORTS@@", importsConcat)
                .replace("@@PROMPT@@", prompt)
                .replace("@@CONTINUATION_PROMPT@@", continuationPrompt);
            Files.write(tempFile, startupWithImports.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.TRUNCATE_EXISTING);
            return tempFile;
        }
    }

    private static Path createScriptFile(Arguments arguments) throws IOException {
        // With --keep_running the script is run as is, without the trailing /exit, so JShell stays
        // interactive once it ends.
        if (arguments.keepRunning) {
            return arguments.script.toPath();
        }

        Path tempFile = Files.createTempFile("pgx", "jsh");
        tempFile.toFile().deleteOnExit();
        Files.copy(arguments.script.toPath(), tempFile, StandardCopyOption.REPLACE_EXISTING);
        // The leading newline keeps /exit off the script's last line when that line has no line
        // terminator.
        Files.write(tempFile, "\n/exit".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        return tempFile;
    }

    private static String getClassPath() {
        // JShell requires the class path to be passed as a single bare argument.
        // This function removes all non-existent paths from the class path.
        String classpath = System.getProperty("java.class.path");
        String separator = System.getProperty("path.separator");
        // split takes a regex, so the separator (":" or ";") is quoted to be matched literally.
        String[] segments = classpath.split(Pattern.quote(separator));
        return Arrays.stream(segments)
            .filter(Shell::validPath)
            .collect(Collectors.joining(separator));
    }

    /**
     * System.setProperty throws on a null value, so null maps to "".
     */
    private static String join(String[] strings) {
        if (strings == null) {
            return "";
        }
        return String.join(" ", strings);
    }

    /**
     * Relative segments resolve against the working directory.
     */
    private static boolean validPath(String path) {
        return Paths.get(path).toFile().exists();
    }

    /**
     * Return a builder for creating a new shell instance.
     *
     * @return the builder instance
     */
    public static ShellBuilder builder() {
        return new ShellBuilder();
    }

    /**
     * Builder to create shell instances.
     */
    public static class ShellBuilder {

        private String[] imports;
        private String prompt;
        private String continuationPrompt;
        private String[] args;

        public ShellBuilder withImports(String[] imports) {
            this.imports = imports;
            return this;
        }

        public ShellBuilder withPrompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        public ShellBuilder withContinuationPrompt(String continuationPrompt) {
            this.continuationPrompt = continuationPrompt;
            return this;
        }

        public ShellBuilder withArguments(String[] args) {
            this.args = args;
            return this;
        }

        /**
         * Only the prompts are checked; imports and args go to the constructor unchecked.
         */
        public void run() throws Exception {
            if (prompt == null) {
                throw new IllegalStateException(ErrorMessages.getMessage("JSHELL_PROMPT_MISSING"));
            }
            if (continuationPrompt == null) {
                throw new IllegalStateException(ErrorMessages.getMessage("JSHELL_CONTINUATION_PROMPT_MISSING"));
            }

            // All the work happens in the constructor, so run blocks until the shell is done.
            new Shell(
                imports,
                prompt,
                continuationPrompt,
                args
            );
        }
    }

    public static void main(String[] args) throws Exception {
        builder()
            .withImports(IMPORTS)
            .withPrompt(PROMPT)
            .withContinuationPrompt(CONTINUATION_PROMPT)
            .withArguments(args)
            .run();
    }
}
