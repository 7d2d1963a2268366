package oracle.pgx.api.admin;

import java.util.concurrent.ExecutionException;
import java.util.function.UnaryOperator;

import oracle.pgx.api.ServerInstance;
import oracle.pgx.common.VersionInfo;

/**
 * Text shown when a client of the engine starts.
 */
public final class StartupLogging {
  private StartupLogging() {
  }

  /**
   * @param colour marks the versions in the text
   * @return two lines: the shell's version, then the engine's version and type and whether it is embedded or remote
   */
  public static String createVersionInfoString(UnaryOperator<String> colour, String shellVersion,
      ServerInstance instance) throws ExecutionException, InterruptedException {
    VersionInfo version = instance.getVersion();
    return String.format("PGX Shell %s%nPGX server version: %s type: %s running in %s mode", colour.apply(shellVersion),
        colour.apply(version.getReleaseVersion()), version.getServerType(),
        instance.isEmbeddedInstance() ? "embedded" : "remote");
  }
}
