/*
 * A named attachment with a content type; getContent reads the file anew on each call, giving its
 * current bytes or an IOException if it cannot be read.
 */
package nl.quarara.mail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Attachment {

  private String name;
  private String contentType;
  private File file;

  public Attachment(String name, String contentType, File file) {
    this.name = name;
    this.contentType = contentType;
    this.file = file;
  }

  public String getName() {
    return name;
  }

  public String getContentType() {
    return contentType;
  }

  public byte[] getContent() throws IOException {
    return Files.readAllBytes(file.toPath());
  }
}
