/*
 * Checks or opens a path resolved either against the class loader or against the file system. The
 * manager sets exactly one of resource and file, and a non-null resource selects the class path
 * branch.
 */
package oracle.pgx.vfs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A class path resource or a file, as resolved by {@link VirtualFileManager}.
 */
public class VirtualFile {
  private final String resource;
  private final Path file;

  VirtualFile(String resource, Path file) {
    this.resource = resource;
    this.file = file;
  }

  public boolean exists() {
    return resource != null ? VirtualFile.class.getClassLoader().getResource(resource) != null
        : Files.isRegularFile(file);
  }

  public InputStream getInputStream() throws IOException {
    if (resource == null) {
      return Files.newInputStream(file);
    }
    InputStream in = VirtualFile.class.getClassLoader().getResourceAsStream(resource);
    // getResourceAsStream returns null for a missing resource, which is turned here into
    // FileNotFoundException.
    if (in == null) {
      throw new FileNotFoundException("class path resource " + resource);
    }
    return in;
  }
}
