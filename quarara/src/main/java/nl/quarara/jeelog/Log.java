/*
 * Writes each message as one line on standard output, prefixed with its level; error(Throwable)
 * writes the throwable's toString, or "null" for null.
 */
package nl.quarara.jeelog;

public class Log {

  public static void debug(String message) {
    print("DEBUG", message);
  }

  public static void info(String message) {
    print("INFO", message);
  }

  public static void warn(String message) {
    print("WARN", message);
  }

  public static void error(String message) {
    print("ERROR", message);
  }

  public static void error(Throwable throwable) {
    print("ERROR", String.valueOf(throwable));
  }

  private static void print(String level, String message) {
    System.out.println(level + " " + message);
  }
}
