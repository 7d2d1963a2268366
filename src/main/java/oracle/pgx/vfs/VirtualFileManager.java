/*
 * Maps a path text to a VirtualFile. A leading resource prefix is stripped and the rest names a
 * class path resource; any other text becomes a file path.
 */
package oracle.pgx.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;

import oracle.pgx.common.UserContext;

/**
 * Resolves paths: {@code classpath:/name} and {@code res:/name} name class path resources,
 * anything else a file.
 */
public class VirtualFileManager {
  private static final String[] RESOURCE_PREFIXES = { "classpath:/", "res:/" };

  VirtualFileManager() {
  }

  public VirtualFile resolve(String path, UserContext context) {
    for (String prefix : RESOURCE_PREFIXES) {
      if (path.startsWith(prefix)) {
        // Example: classpath:/conf/a.json gives the resource conf/a.json.
        return new VirtualFile(path.substring(prefix.length()), null);
      }
    }
    return new VirtualFile(null, Paths.get(path));
  }

  public InputStream getInputStream(String path, boolean gzipped, UserContext context) throws IOException {
    return resolve(path, context).getInputStream();
  }
}
