/*
 * Obtains a Kerberos credential cache by running an external okinit tool and returns the cache
 * file's bytes Base64-encoded. getKerberosTicket first checks, through verifyCacheSize, that the
 * cache directory holds fewer entries than the configured maximum. When no ticket path is given,
 * it picks a fresh one with getUniqueFileName. It then runs the tool with the password on standard
 * input, reads the file the tool wrote, and deletes that file only if the path was generated here.
 * Every setting is read from the props map under the keys declared below.
 */
package oracle.pgx.graphviz.driver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosAuthentication {
	
	// Kerberos Authentication
	public static final String KERBEROS_AUTH = "graphviz.driver.auth.kerberos";
	public static final String KERBEROS_OKINIT_LOCATION = "graphviz.driver.auth.kerberos.okinit-location";
	public static final String KERBEROS_OKINIT_DIR = "graphviz.driver.auth.kerberos.okinit-directory";
	public static final String KERBEROS_CACHE_DIR = "graphviz.driver.auth.kerberos.cache_dir";
	public static final String KERBEROS_MAX_CACHE_SIZE = "graphviz.driver.auth.kerberos.max_cache_size";
	
	 private static final Logger LOG = LoggerFactory.getLogger(KerberosAuthentication.class);

	/**
	 * Counts every entry in the cache directory, not only ticket files, and the limit is hit at
	 * equality: with a maximum of 10 and 10 entries present, the call throws. The maximum must be
	 * stored as a numeric String, or the cast or parseInt fails.
	 */
	private static void verifyCacheSize(Map<String, Object> props) {
		String directoryCache = (String) props.get(KERBEROS_CACHE_DIR);
		int maxCacheSize = Integer.parseInt((String) props.get(KERBEROS_MAX_CACHE_SIZE));
		int cachedFileCount = (new File(directoryCache)).list().length;
		if (cachedFileCount >= maxCacheSize)
			throw new RuntimeException("Maximum number of kerberos sessions reached. To fix this issue, wait for active sessions to stop using the graph visualization webapp or have graph server administrator increase the " + KERBEROS_MAX_CACHE_SIZE +" parameter on web.xml");
	}

	public static String getKerberosTicket(Map<String, Object> props, String ticketPath, String username,
			String password) {
		verifyCacheSize(props);
		// Records whether the path was made here, so a caller-supplied ticket file stays on disk
		// and only a temporary one is removed after reading.
		boolean isGeneratedTicket = false;
		if (null == ticketPath) {
			ticketPath = getUniqueFileName(props);
			isGeneratedTicket = true;
		}
		
		String okinitPath = (String) props.get(KERBEROS_OKINIT_LOCATION);
		// arguments are passed directly, without a shell, so the user name cannot inject commands;
		// a name starting with a dash would be read by the tool as an option, so it is refused
		if (username.startsWith("-"))
			throw new IllegalArgumentException("Kerberos user name must not start with '-'.");
		String[] commands = { okinitPath, "-c", ticketPath, username };
		Process cmdProc = null;
		try {
			cmdProc = Runtime.getRuntime().exec(commands);
			// Answers the tool's password prompt through standard input, so the password is not
			// part of the argument list; the newline ends the prompt, and getBytes uses the
			// platform default charset.
			byte[] passwordAsBytes = new StringBuilder(password).append("\n").toString().getBytes();
			cmdProc.getOutputStream().write(passwordAsBytes);
			cmdProc.getOutputStream().flush();
			cmdProc.waitFor();

			int exitValue = cmdProc.exitValue();

			// On a non-zero exit, both output streams are logged at info level before throwing, so
			// the tool's own message stays in the log.
			if (exitValue != 0) {

				// print out the standard output of the process

				BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(cmdProc.getInputStream()));
				String line;
				while ((line = stdoutReader.readLine()) != null) {
					LOG.info(line);
				}

				// print out the error output of the process
				BufferedReader stderrReader = new BufferedReader(new InputStreamReader(cmdProc.getErrorStream()));

				while ((line = stderrReader.readLine()) != null) {
					LOG.info(line);
				}

				throw new IllegalArgumentException("Kerberos ticket could not be generated.");
			}
		} catch (IOException | InterruptedException ex) {
			// The IllegalArgumentException thrown above is not caught here and passes through
			// unchanged; only I/O failures and interruption are wrapped.
			throw new RuntimeException("Error trying to generated kerberos ticket.", ex);
		} finally {
			// destroy() also closes the process's stdin, stdout and stderr pipes
			if (cmdProc != null)
				cmdProc.destroy();
		}

		byte[] bytes;
		try {
			// The file is read after the process has been destroyed; a file the tool did not write
			// surfaces as an IllegalArgumentException.
			bytes = Files.readAllBytes(Paths.get(ticketPath));
		} catch (IOException ex) {
			throw new IllegalArgumentException("Kerberos ticket not found.", ex);
		}
		if (isGeneratedTicket)
			deleteKerberosTicket(ticketPath);

		return Base64.getEncoder().encodeToString(bytes);
	}

	public static void deleteKerberosTicket(String kerberosTicketPath) {
		File file = new File(kerberosTicketPath);
		if (file.exists()) {
			// The boolean result of delete is ignored, so a file that cannot be removed stays
			// without any error.
			file.delete();
		}
	}

	public static String getUniqueFileName(Map<String, Object> props) {
		String directoryCache = (String) props.get(KERBEROS_CACHE_DIR);
		String uniqueName = null;
		do {
			// Paths have the form cacheDir/GRAPH_ followed by a random UUID; the loop only retries
			// while a file of that name already exists and creates nothing itself.
			uniqueName = directoryCache + "/GRAPH_" + UUID.randomUUID().toString();
		} 
		while (new File(uniqueName).exists());
		return uniqueName;
	}
}
