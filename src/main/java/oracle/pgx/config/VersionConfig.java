/*
 * Holds compile-time constants for the release, API version, build time and commit, which
 * VersionInfo.getInstance copies into each new instance.
 */
package oracle.pgx.config;

/**
 * PGX version information.
 */
public final class VersionConfig {
  public static final String COMMIT_HASH = "0f771ec5ebb88cfa8d0d4748b58604d3c03a1022";
  public static final String BUILD_DATE = "2025-07-03T01:14:58.084063-07:00";
  public static final String RELEASE_VERSION = "25.3.1";
  public static final String API_VERSION = "3.28.0";
}
