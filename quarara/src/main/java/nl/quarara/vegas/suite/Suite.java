/*
 * A static registry for the whole JVM: the email settings, null until set, and the installed
 * applications in install order, duplicates included. Listing returns a new array, so callers
 * cannot change the registry through it.
 */
package nl.quarara.vegas.suite;

import java.util.ArrayList;

import nl.quarara.suite.beans.EmailSettings;

public class Suite {

  private static EmailSettings emailSettings;
  private static ArrayList applications = new ArrayList();

  public static void setEmailSettings(EmailSettings settings) {
    emailSettings = settings;
  }

  public static boolean hasEmailSettings() {
    return emailSettings != null;
  }

  public static EmailSettings getEmailSettings() {
    return emailSettings;
  }

  public static synchronized void install(Application application) {
    applications.add(application);
  }

  public static synchronized Application[] getInstalledApplications() {
    return (Application[]) applications.toArray(new Application[applications.size()]);
  }
}
