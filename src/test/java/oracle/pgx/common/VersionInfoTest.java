/*
 * Checks that VersionInfo's toString lists release, API and PGQL versions, server type, build and
 * commit by default, but prints only the display fields once any display field is set.
 */
package oracle.pgx.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.pgx.config.VersionConfig;

import org.junit.jupiter.api.Test;

class VersionInfoTest {

  @Test
  void printsFieldsOrDisplayFields() {
    VersionInfo info = VersionInfo.getInstance("sm");
    assertEquals("VersionInfo[releaseVersion=" + VersionConfig.RELEASE_VERSION + ",apiVersion="
        + VersionConfig.API_VERSION + ",pgqlVersion=2.0,serverType=sm,build=" + VersionConfig.BUILD_DATE
        + ",commit=" + VersionConfig.COMMIT_HASH + "]", info.toString());
    info.getDisplayFields().put("version", VersionConfig.API_VERSION);
    assertEquals("VersionInfo[version=" + VersionConfig.API_VERSION + "]", info.toString());
  }
}
