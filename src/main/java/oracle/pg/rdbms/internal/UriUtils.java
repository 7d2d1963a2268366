/*
 * Joins a path segment onto a base URI with exactly one slash between them, keeping the base's
 * query and fragment.
 */
package oracle.pg.rdbms.internal;

import java.net.URI;
import java.net.URISyntaxException;

import oracle.pg.rdbms.exception.GraphClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UriUtils {
  private static final Logger log = LoggerFactory.getLogger(UriUtils.class);

  public static URI appendPath(URI uri, String path) {
    log.trace("append {} to {}", path, uri);
    try {
      String relPathToAdd = path.startsWith("/") ? path.substring(1) : path;
      String currentPath = uri.getPath();

      String pathWithoutTrailingSlash = currentPath.endsWith("/") ? currentPath.substring(0, currentPath.length() - 1) : currentPath;
      // This constructor quotes characters that are illegal in a path, and normalize() at the end
      // removes . and .. segments.
      URI joined = new URI(
          uri.getScheme(),
          uri.getAuthority(),
          pathWithoutTrailingSlash + "/" + relPathToAdd,
          null,
          null
      );
      // The raw query and fragment are appended as they are, so their encoded characters stay encoded.
      return new URI(joined + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
          + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment())).normalize();
    } catch (URISyntaxException e) {
      throw new GraphClientException("could not parse URL", null, e);
    }
  }
}
