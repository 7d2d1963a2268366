package oracle.pgx.common.util;

import oracle.pgx.config.VersionConfig;

/**
 * Versions of the program's classes.
 */
public final class Versions {
  private Versions() {
  }

  /**
   * @return the implementation version of the class's package (its jar's manifest), else the build's release version
   */
  public static String getVersionOf(Class<?> type) {
    String version = type.getPackage().getImplementationVersion();
    return version != null ? version : VersionConfig.RELEASE_VERSION;
  }
}
