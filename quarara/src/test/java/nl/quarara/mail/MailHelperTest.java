/*
 * Tests MailHelper against GreenMail SMTP servers that are started on a free port before each test
 * and stopped after it. Most tests inspect the MIME structure of what arrives: a multipart/mixed
 * whose first part is a multipart/alternative holding the text (and HTML) bodies, followed by the
 * attachments and embedded images. Other tests cover a missing host, the choice between the static
 * Suite email settings and system ones, helpers with their own server and credentials, the static
 * text helpers, and main run in a separate JVM. stopServer also clears the Suite settings, so one
 * test's settings never reach the next.
 */
package nl.quarara.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import nl.quarara.esp.uiobjects.UserMessageException;
import nl.quarara.suite.beans.EmailSettings;
import nl.quarara.vegas.suite.Suite;

class MailHelperTest {

  @TempDir
  Path dir;

  GreenMail greenMail;
  /**
   * Kept as text because MailHelper takes the port as a string.
   */
  String port;

  @BeforeEach
  void startServer() {
    greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    greenMail.start();
    port = String.valueOf(greenMail.getSmtp().getPort());
  }

  @AfterEach
  void stopServer() {
    greenMail.stop();
    Suite.setEmailSettings(null);
  }

  @Test
  void sendsHtmlWithAttachmentAndEmbeddedImage() throws Exception {
    File pdf = write("a.pdf", "%PDF-1.4 invoice");
    File gif = write("f.gif", "GIF89a photo");
    // The trailing true is what brings the priority and importance headers checked below.
    new MailHelper("127.0.0.1", port).sendMessage("jan@mail.example", "piet@mail.example", "kees@mail.example",
        "anna@mail.example", "Subject", "<b>Hello</b>\nworld", new Attachment[]{new Attachment("invoice.pdf",
        "application/pdf", pdf)}, new EmbeddedImage[]{new EmbeddedImage("foto", "foto.gif", "image/gif", gif)}, true);

    MimeMessage[] received = greenMail.getReceivedMessages();
    // GreenMail stores one copy per recipient, so to, cc and bcc give 3 messages.
    assertEquals(3, received.length); // to, cc and bcc each get it
    MimeMessage message = received[0];
    assertEquals("kees@mail.example", message.getRecipients(Message.RecipientType.CC)[0].toString());
    // The bcc recipient gets the mail but is not listed in any copy's headers.
    assertEquals(null, message.getRecipients(Message.RecipientType.BCC));
    assertEquals("urgent", message.getHeader("priority")[0]);
    assertEquals("high", message.getHeader("importance")[0]);

    MimeMultipart mixed = (MimeMultipart) message.getContent();
    assertTrue(mixed.getContentType().startsWith("multipart/mixed"));
    // The three parts are the alternative bodies, the PDF attachment and the embedded image, in
    // that order.
    assertEquals(3, mixed.getCount());
    MimeMultipart alternative = (MimeMultipart) mixed.getBodyPart(0).getContent();
    assertTrue(alternative.getContentType().startsWith("multipart/alternative"));
    // The text body has its tags stripped, and each newline and each trailing br shows as a line
    // break; "\r" is removed because SMTP carries line ends as CRLF.
    assertEquals("Hello\nworld\n\n", text(alternative.getBodyPart(0)).replace("\r", ""));
    // The newline right after "</b>" is dropped rather than turned into br, and two br are
    // appended at the end.
    assertEquals("<b>Hello</b>world<br><br>", text(alternative.getBodyPart(1)));

    BodyPart attachment = mixed.getBodyPart(1);
    assertEquals("invoice.pdf", attachment.getFileName());
    assertArrayEquals(Files.readAllBytes(pdf.toPath()), bytes(attachment.getInputStream()));
    BodyPart image = mixed.getBodyPart(2);
    // The image's id "foto" is sent as the Content-ID in angle brackets, which is how HTML can
    // point at it as cid:foto.
    assertEquals("<foto>", image.getHeader("Content-ID")[0]);
    assertTrue(image.getContentType().contains("image/gif"));
    assertArrayEquals(Files.readAllBytes(gif.toPath()), bytes(image.getInputStream()));
  }

  @Test
  void plainTextGetsNoHtmlPartAndNoUrgentHeaders() throws Exception {
    new MailHelper("127.0.0.1", port).sendMessage("jan@mail.example", "piet@mail.example", null, null, "S", "just text");
    MimeMessage message = greenMail.getReceivedMessages()[0];
    MimeMultipart alternative = (MimeMultipart) ((MimeMultipart) message.getContent()).getBodyPart(0).getContent();
    // Plain text gives an alternative with only its text part, and without the urgent flag no
    // priority header is set.
    assertEquals(1, alternative.getCount());
    assertEquals(null, message.getHeader("priority"));
  }

  @Test
  void noHostIsAUserMessage() {
    // A host of only a space counts as no host and gives the message key as the exception text.
    UserMessageException e = assertThrows(UserMessageException.class,
        () -> new MailHelper(" ", port).sendMessage("jan@mail.example", "piet@mail.example", null, null, "S", "x"));
    assertEquals("msg-no-smtp-host-provided", e.getMessage());
  }

  @Test
  void takesTheSuiteSettingsUnlessTheySayUseTheSystemOnes() throws Exception {
    // With the first flag false, the no-argument helper sends through the host and port from the
    // Suite settings.
    Suite.setEmailSettings(new EmailSettings(false, "127.0.0.1", port, null, null));
    new MailHelper().sendMessage("jan@mail.example", "piet@mail.example", null, null, "S", "x");
    assertEquals(1, greenMail.getReceivedMessages().length);

    // With it true, the suite host is not used and sending fails with a UserMessageException in
    // this test's JVM.
    Suite.setEmailSettings(new EmailSettings(true, "127.0.0.1", port, null, null));
    assertThrows(UserMessageException.class,
        () -> new MailHelper().sendMessage("jan@mail.example", "piet@mail.example", null, null, "S", "x"));
  }

  @Test
  void helpersWithOtherServersAndCredentialsEachSendThroughTheirOwn() throws Exception {
    GreenMail other = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    other.start();
    try {
      new MailHelper("127.0.0.1", port).sendMessage("jan@mail.example", "piet@mail.example", null, null, "S", "x");
      // The four-argument form adds a user and password; the counts show that each helper reached
      // only its own server.
      new MailHelper("127.0.0.1", String.valueOf(other.getSmtp().getPort()), "jan", "secret")
          .sendMessage("jan@mail.example", "piet@mail.example", null, null, "S", "x");
      assertEquals(1, greenMail.getReceivedMessages().length);
      assertEquals(1, other.getReceivedMessages().length);
    } finally {
      other.stop();
    }
  }

  @Test
  void textHelpers() throws Exception {
    assertTrue(MailHelper.isValidEmailAddress("jan.jansen@mail.example"));
    // A domain without a dot, a leading dot and a doubled @ are all refused, and null gives false
    // rather than an exception.
    assertFalse(MailHelper.isValidEmailAddress("jan@localhost"));
    assertFalse(MailHelper.isValidEmailAddress(".jan@mail.example"));
    assertFalse(MailHelper.isValidEmailAddress("jan@@mail.example"));
    assertFalse(MailHelper.isValidEmailAddress(null));
    assertEquals("a b c", MailHelper.html2text("<p>a <i>b</i> c</p>"));
    // A lone "<" that starts no tag is kept as text.
    assertEquals("a < b", MailHelper.html2text("a < b"));
    assertEquals("one<br>two<p>three</p><br><br>", MailHelper.enhanceHTML("one\ntwo\n<p>three</p>"));
  }

  @Test
  void mainSendsTheSampleMailToTheMailHost() throws Exception {
    // The test expects main to read these fixed paths. They are written under dir, which is the
    // child process's working folder, so on a non-Windows system they resolve as relative paths
    // there.
    write("c:/temp/HTTPAPI.pdf", "%PDF-1.4 sample");
    write("c:/temp/foto.gif", "GIF89a sample");
    // The hosts file sends the sample mail host name to loopback, and mail.smtp.port points it at
    // this test's GreenMail.
    File hosts = write("hosts", "127.0.0.1 smtp.mailhost.example\n");
    Process process = new ProcessBuilder("java", "-Djdk.net.hosts.file=" + hosts, "-Dmail.smtp.port=" + port,
        "-cp", System.getProperty("java.class.path"), MailHelper.class.getName())
        .directory(dir.toFile()).redirectErrorStream(true).start();
    // The output is read to its end before waiting, so a full pipe cannot block the child.
    String output = new String(bytes(process.getInputStream()), "UTF-8");
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    // The child's output becomes the failure message if main exits non-zero.
    assertEquals(0, process.exitValue(), output);

    MimeMultipart mixed = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
    assertEquals("invoice.pdf", mixed.getBodyPart(1).getFileName());
    assertEquals("GIF89a sample", new String(bytes(mixed.getBodyPart(2).getInputStream()), "UTF-8"));
  }

  private File write(String name, String content) throws Exception {
    Path path = dir.resolve(name);
    // Needed for names with folders such as c:/temp/foto.gif.
    Files.createDirectories(path.getParent());
    return Files.write(path, content.getBytes("UTF-8")).toFile();
  }

  private static String text(BodyPart part) throws Exception {
    return (String) part.getContent();
  }

  private static byte[] bytes(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // read gives -1 at the end of the stream, which ends the loop.
    for (int n = in.read(buffer); n > -1; n = in.read(buffer)) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
