package oracle.pgx.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.config.VersionConfig;

/**
 * Contains the version information of the PGX server.
 */
public class VersionInfo {
  /**
   * The JSON keys differ from the field names, and "version" carries apiVersion. Renaming a key
   * changes the wire format that clients read and write.
   */
  @JsonProperty("release_version")
  private String releaseVersion;
  @JsonProperty("version")
  private String apiVersion;
  @JsonProperty("server_type")
  private String serverType;
  @JsonProperty("built")
  private String build;
  /**
   * This field has no JSON annotation, so its key follows the plain property name "commit".
   */
  private String commit;

  /**
   * Map with additional version fields. Can be used in {@link #toString()} instead of actual version fields.
   */
  private Map<String, String> displayFields;

  /**
   * The PGQL version is the same for every instance and is never taken from the constructor or
   * from JSON.
   */
  private static final String PGQL_VERSION = "2.0";

  /**
   * Empty constructor for Jackson.
   */
  private VersionInfo() {
  }

  /**
   * Constructor setting release version, api version, build, server type and commit.
   *
   * @param releaseVersion
   *     the release version
   * @param apiVersion
   *     the REST and Java client API version
   * @param built
   *     the datetime when the server distribution was built
   * @param serverType
   *     the type of the server
   * @param commit
   *     the commit with which the server distribution was built
   */
  public VersionInfo(String releaseVersion, String apiVersion, String built, String serverType, String commit) {
    this.releaseVersion = releaseVersion;
    this.apiVersion = apiVersion;
    this.serverType = serverType;
    this.commit = commit;
    this.build = built;
    // The map starts empty and mutable so callers can fill it through getDisplayFields. An
    // instance built by Jackson through the empty constructor may leave it null, which is why
    // toString checks for null.
    this.displayFields = new HashMap<>();
  }

  /**
   * @return the release version
   */
  public String getReleaseVersion() {
    return releaseVersion;
  }

  /**
   * Set the release version.
   *
   * @param releaseVersion
   *     the release version
   */
  private void setReleaseVersion(String releaseVersion) {
    this.releaseVersion = releaseVersion;
  }

  /**
   * @return the REST and Java client API version
   */
  public String getApiVersion() {
    return apiVersion;
  }

  /**
   * Set the REST and Java client API version.
   *
   * @param apiVersion
   *     the REST and Java client API version
   */
  private void setApiVersion(String apiVersion) {
    this.apiVersion = apiVersion;
  }

  /**
   * @return the type of the server
   */
  public String getServerType() {
    return serverType;
  }

  /**
   * Set the type of the server.
   *
   * @param type
   *     the type of the server
   */
  private void setServerType(String type) {
    this.serverType = type;
  }

  /**
   * @return the datetime when the server distribution was built
   */
  public String getBuild() {
    return build;
  }

  /**
   * Set the datetime when the server distribution was built.
   *
   * @param build
   *     the datetime when the server distribution was built
   */
  private void setBuild(String build) {
    this.build = build;
  }

  /**
   * @return the git commit with which the PGX server distribution was built
   */
  public String getCommit() {
    return commit;
  }

  /**
   * Set the commit with which the PGX server distribution was built
   *
   * @param commit
   *     the commit
   */
  private void setCommit(String commit) {
    this.commit = commit;
  }

  /**
   * @return the version of PGQL supported
   */
  public String getPgqlVersion() {
    return PGQL_VERSION;
  }

  /**
   * Return a map of field names and their values which can be used to exclude irrelevant version fields from the
   * {@link #toString()} method or to customize the name of displayed version fields.
   *
   * @return map of field names and their values
   */
  public Map<String, String> getDisplayFields() {
    // This returns the live map, so entries put into it change what toString prints.
    return displayFields;
  }

  @Override
  public String toString() {
    // A non-empty map replaces every real field in the output, and HashMap gives no fixed entry
    // order. For example, {version=3.28.0} prints as "VersionInfo[version=3.28.0]".
    if (displayFields != null && !displayFields.isEmpty()) {
      return getClass().getSimpleName() + displayFields.entrySet().stream()
              .map(entry -> entry.getKey() + "=" + entry.getValue())
              .collect(Collectors.joining(",", "[", "]"));
    }

    return new StringBuilder()
            .append(getClass().getSimpleName())
            .append("[").append("releaseVersion=").append(releaseVersion)
            .append(",").append("apiVersion=").append(apiVersion)
            .append(",").append("pgqlVersion=").append(PGQL_VERSION)
            .append(",").append("serverType=").append(serverType)
            .append(",").append("build=").append(build)
            .append(",").append("commit=").append(commit)
            .append("]")
            .toString();
  }

  /**
   * Return a {@link VersionInfo} instance built from the compiled-in version information and the given server flavor.
   *
   * @param serverFlavor
   *     the type of the server
   * @return the version information
   */
  public static VersionInfo getInstance(String serverFlavor) {
    // Every field except the server type comes from the build-time constants.
    return new VersionInfo(VersionConfig.RELEASE_VERSION, VersionConfig.API_VERSION, VersionConfig.BUILD_DATE,
        serverFlavor, VersionConfig.COMMIT_HASH);
  }
}
