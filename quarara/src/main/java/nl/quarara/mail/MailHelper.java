/*
 * Builds and sends HTML email over SMTP with JavaMail, and checks the form of email addresses. A
 * MailHelper takes its host, port and optional login from the suite's email settings or from
 * constructor arguments; init then turns a non-blank user into an Authenticator. Each sendMessage
 * overload passes nulls for missing attachments or images and false for urgency to the full
 * version. That version builds a mixed multipart: first an alternative part holding plain text
 * (made by html2text) and, if needed, the HTML (made by enhanceHTML), then each attachment and
 * embedded image.
 */
package nl.quarara.mail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import nl.quarara.esp.uiobjects.UserMessageException;
import nl.quarara.jeelog.Log;
import nl.quarara.suite.beans.EmailSettings;
import nl.quarara.vegas.suite.Suite;

public class MailHelper implements Serializable {

  private String smtpHost;
  private String smtpPort;
  private Authenticator authenticator;
  private String smtpUser;
  private String smtpPassword;

  /**
   * Fields stay null when the suite has no email settings or says to use system settings, so
   * sendMessage then throws the no-host message.
   */
  public MailHelper() {
    if (Suite.hasEmailSettings()) {
      EmailSettings emailSettings = Suite.getEmailSettings();
      if (!emailSettings.getUseSystemSettings()) {
        smtpHost = emailSettings.getSmtpHost();
        smtpPort = emailSettings.getSmtpPort();
        smtpUser = emailSettings.getSmtpUser();
        smtpPassword = emailSettings.getSmtpPassword();
        init();
      }
    }
  }

  /**
   * No authenticator is built here, so the session connects without a login.
   */
  public MailHelper(String smtpHost, String smtpPort) {
    this.smtpHost = smtpHost;
    this.smtpPort = smtpPort;
  }

  public MailHelper(String smtpHost, String smtpPort, String smtpUser,
      String smtpPassword) {
    this.smtpHost = smtpHost;
    this.smtpPort = smtpPort;
    this.smtpUser = smtpUser;
    this.smtpPassword = smtpPassword;
    init();
  }

  /**
   * Runs after the fields are set; a null or blank user leaves authenticator null. The password is
   * read from the field each time the callback runs.
   */
  private void init() {
    if (smtpUser != null && smtpUser.trim().length() > 0) {
      authenticator = new Authenticator() {

        public PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(smtpUser, smtpPassword);
        }
      };
    }
  }

  public void sendMessage(String from, String to, String cc, String bcc, String subject, String html) throws Exception {
    sendMessage(from, to, cc, bcc, subject, html, null, null);
  }

  public void sendMessage(String from, String to, String cc, String bcc, String subject, String html, boolean urgent)
      throws Exception {
    sendMessage(from, to, cc, bcc, subject, html, null, null, urgent);
  }

  public void sendMessage(String from, String to, String cc, String bcc, String subject, String html,
      Attachment[] attachments, EmbeddedImage[] embeddedImages) throws Exception {
    sendMessage(from, to, cc, bcc, subject, html, attachments, embeddedImages, false);
  }

  public void sendMessage(String from, String to, String cc, String bcc, String subject, String html,
      Attachment[] attachments, EmbeddedImage[] embeddedImages, boolean urgent) throws Exception {

    boolean debug = false;

    // System properties act as defaults only; the host and port put below take precedence over
    // them.
    Properties properties = new Properties(System.getProperties());

    // A blank host counts as missing, which leads to the UserMessageException at the end.
    if (smtpHost != null && smtpHost.trim().length() > 0) {
      // Setup mail server
      properties.put("mail.smtp.host", smtpHost);
      if (smtpPort != null && smtpPort.trim().length() > 0) {
        properties.put("mail.smtp.port", smtpPort);
      }

      if (debug) {
        Log.debug("Opening session");
      }

      // Get session
      Session session = Session.getInstance(properties, authenticator);
      session.setDebug(debug);

      if (debug) {
        Log.debug("Session open");
      }

      // Define message
      MimeMessage msg = new MimeMessage(session);
      msg.setFrom(new InternetAddress(from));
      if (urgent) {
        msg.setHeader("priority", "urgent");
        msg.setHeader("importance", "high");
      }

      // Recipient lists are parsed strictly and may hold several comma-separated addresses; a null
      // list is skipped. TO replaces any existing recipients, while CC and BCC are added.
      if (to != null) {
        msg.setRecipients(Message.RecipientType.TO,
            InternetAddress.parse(to, true));
      }

      if (cc != null) {
        msg.addRecipients(Message.RecipientType.CC,
            InternetAddress.parse(cc, true));
      }

      if (bcc != null) {
        msg.addRecipients(Message.RecipientType.BCC,
            InternetAddress.parse(bcc, true));
      }

      msg.setSentDate(new Date());

      msg.setSubject(subject);

      // Setup plain text and html parts
      MimeMultipart alternativeMultipart = new MimeMultipart("alternative");
      // The text part gets two trailing newlines.
      String plainText = html2text(html);
      BodyPart plainTextMimeBodyPart = new MimeBodyPart();
      plainTextMimeBodyPart.setText(plainText + "\n\n");
      alternativeMultipart.addBodyPart(plainTextMimeBodyPart);
      // Only add html if different
      if (plainText.length() < html.length()) {
        BodyPart msgBodyPart = new MimeBodyPart();
        msgBodyPart.setContent(enhanceHTML(html), "text/html");
        alternativeMultipart.addBodyPart(msgBodyPart);
      }

      // The alternative part must be first in the mixed part; attachments and images follow in
      // array order.
      Multipart mixed = new MimeMultipart("mixed");
      MimeBodyPart wrapMimeBodyPart = new MimeBodyPart();
      wrapMimeBodyPart.setContent(alternativeMultipart);
      mixed.addBodyPart(wrapMimeBodyPart);

      // Add attachments and embedded images
      if (attachments != null) {
        for (int i = 0; i < attachments.length; i++) {
          mixed.addBodyPart(getMimeBodyPart(attachments[i]));
        }
      }

      if (embeddedImages != null) {
        for (int i = 0; i < embeddedImages.length; i++) {
          mixed.addBodyPart(getMimeBodyPart(embeddedImages[i]));
        }
      }

      msg.setContent(mixed);

      // Send message
      Transport.send(msg);

      if (debug) {
        Log.debug("Email sent!");
      }
    } else {
      throw new UserMessageException("msg-no-smtp-host-provided");
    }
  }

  /**
   * The part carries the attachment's name both in its data source and as its file name.
   */
  public static MimeBodyPart getMimeBodyPart(Attachment attachment) throws Exception {
    MimeBodyPart mimeBodyPart = new MimeBodyPart();
    mimeBodyPart.setDataHandler(new DataHandler(getDataSource(attachment.getName(),
        attachment.getContentType(), attachment.getContent())));
    mimeBodyPart.setFileName(attachment.getName());
    return mimeBodyPart;
  }

  private BodyPart getMimeBodyPart(EmbeddedImage embeddedImage) throws Exception {
    MimeBodyPart mimeBodyPart = new MimeBodyPart();
    mimeBodyPart.setDataHandler(new DataHandler(getDataSource(embeddedImage.getName(),
        embeddedImage.getContentType(), embeddedImage.getContent())));
    // The angle-bracketed Content-ID lets an img tag reference the image through its cid value.
    // Content-Type is set again as a header so it includes the name parameter.
    mimeBodyPart.setHeader("Content-ID", "<" + embeddedImage.getCid() + ">");
    mimeBodyPart.setHeader("Content-Type", " " + embeddedImage.getContentType()
        + "; name=\"" + embeddedImage.getName() + "\"");

    return mimeBodyPart;
  }

  /**
   * The returned source keeps a reference to the given array.
   */
  public static DataSource getDataSource(final String name, final String contentType, final byte[] content)
      throws Exception {
    return new DataSource() {

      public InputStream getInputStream() throws IOException {
        // A new stream on each call lets the content be read more than once.
        return new ByteArrayInputStream(content);
      }

      // Returns a new buffer preloaded with the content; writing to it leaves the content array
      // unchanged.
      public OutputStream getOutputStream() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(content);
        return out;
      }

      public String getContentType() {
        return contentType;
      }

      public String getName() {
        return name;
      }
    };
  }

  /**
   * Joins the lines, dropping line breaks, and adds a br tag between two lines only when the
   * previous line does not end with '>' and the next does not start with '<'. For example,
   * "Hello\nWorld" gives "Hello<br>World<br><br>", while "<p>Hi</p>\nBye" gives
   * "<p>Hi</p>Bye<br><br>".
   */
  public static String enhanceHTML(String html) throws IOException {
    BufferedReader in = new BufferedReader(new StringReader(html));

    // Starts with twice the input length as buffer capacity, to leave room for added tags.
    StringBuffer buffer = new StringBuffer(html.length() * 2);

    String line;
    String prev = null;

    line = in.readLine();
    while (line != null) {
      // Add line breaks at appropriate places
      if (prev != null && !prev.trim().endsWith(">")
          && !line.trim().startsWith("<")) {
        buffer.append("<br>");
      }

      // append text
      buffer.append(line);

      // Read next line
      prev = line;
      line = in.readLine();
    }
    // Append some line endings
    buffer.append("<br><br>");

    return buffer.toString();
  }

  /**
   * Copies the text between tags and drops each span from '<' to the next '>'. Tracing "<b>Hi</b>
   * there": the first span is 0 to 2, so from becomes 3; the next is 5 to 8, so "Hi" is appended
   * and from becomes 9. No '<' remains, so " there" is appended, giving "Hi there".
   */
  public static String html2text(String html) {
    int from = 0;
    int first = 0;
    int last = 0;

    StringBuffer buffer = new StringBuffer(html.length());
    while (last >= 0) {
      first = html.indexOf("<", from);
      if (first >= 0) {
        // When a '<' has no later '>', last becomes -1, and the else branch copies the rest,
        // including that '<', as plain text.
        last = html.indexOf(">", first);
      }
      if (first > -1 && last > -1) {
        buffer.append(html.substring(from, first));
        // A tag ending at the last character leaves nothing more to copy, so the loop stops here.
        if (last >= html.length() - 1) {
          break;
        } else {
          from = last + 1;
        }
      } else {
        if (from < html.length()) {
          buffer.append(html.substring(from));
        }
        break;
      }
    }
    return buffer.toString();
  }

  /**
   * Sends an example message with one PDF attachment and one GIF image; the image is referenced
   * from the HTML through cid:foto.
   */
  public static void main(String[] args) throws Exception {
    MailHelper mailHelper = new MailHelper("smtp.mailhost.example", null);
    String html = "<html>Sorrie Piet,<br>ik maak even misbruik van je email adres<br>"
        + "Embedded foto: <img src=\"cid:foto\"/><br>" + "Met vriendelijke groet,<br><br>"
        + "<h3 style=\"color:blue;\">Jan Jansen</h3></html>";

    Attachment pdf = new Attachment("invoice.pdf", "application/pdf",
        new File("c:/temp/HTTPAPI.pdf"));
    EmbeddedImage foto = new EmbeddedImage("foto", "foto.gif", "image/gif", new File("c:/temp/foto.gif"));
    mailHelper.sendMessage("jan.jansen@mail.example",
        "jan.jansen@mail.example", null, null, "testje", html,
        new Attachment[]{pdf}, new EmbeddedImage[]{foto});

    System.out.print("ready");
  }

  /**
   * Null, unparsable input, or an address whose first character is not a letter or digit is
   * rejected. Anything else must also pass hasNameAndDomain.
   */
  public static boolean isValidEmailAddress(String emailAddress) {
    if (emailAddress == null) {
      return false;
    }

    try {
      InternetAddress address = new InternetAddress(emailAddress);

      String addressValue = address.getAddress();
      char chr = addressValue.charAt(0);
      if (!Character.isLetterOrDigit(chr)) {
        return false;
      }
      if (hasNameAndDomain(addressValue)) {
        return true;
      }
      return false;
    } catch (AddressException ex) {
      return false;
    }
  }

  private static boolean hasNameAndDomain(String emailAddress) {
    String[] tokens = emailAddress.split("@");
    if (tokens.length != 2 || tokens[0].length() <= 0
        || tokens[1].length() <= 0) {
      return false;
    }

    tokens = tokens[1].split("\\.");
    if (tokens.length < 2 || tokens[0].length() <= 0
        || tokens[1].length() <= 0) {
      return false;
    }

    return true;
  }
}
