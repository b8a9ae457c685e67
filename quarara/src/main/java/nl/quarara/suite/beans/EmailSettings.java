/*
 * Holds SMTP settings that the constructor sets once and nothing changes: the useSystemSettings
 * flag, then host, port, user and password. The port stays a string, so parsing and range checks
 * fall to whoever reads it.
 */
package nl.quarara.suite.beans;

public class EmailSettings {

  private boolean useSystemSettings;
  private String smtpHost;
  private String smtpPort;
  private String smtpUser;
  private String smtpPassword;

  public EmailSettings(boolean useSystemSettings, String smtpHost, String smtpPort, String smtpUser,
      String smtpPassword) {
    this.useSystemSettings = useSystemSettings;
    this.smtpHost = smtpHost;
    this.smtpPort = smtpPort;
    this.smtpUser = smtpUser;
    this.smtpPassword = smtpPassword;
  }

  public boolean getUseSystemSettings() {
    return useSystemSettings;
  }

  public String getSmtpHost() {
    return smtpHost;
  }

  public String getSmtpPort() {
    return smtpPort;
  }

  public String getSmtpUser() {
    return smtpUser;
  }

  public String getSmtpPassword() {
    return smtpPassword;
  }
}
