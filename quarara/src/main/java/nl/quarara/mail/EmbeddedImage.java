/*
 * An Attachment that also carries the content id given at construction.
 */
package nl.quarara.mail;

import java.io.File;

public class EmbeddedImage extends Attachment {

  private String cid;

  public EmbeddedImage(String cid, String name, String contentType, File file) {
    super(name, contentType, file);
    this.cid = cid;
  }

  public String getCid() {
    return cid;
  }
}
