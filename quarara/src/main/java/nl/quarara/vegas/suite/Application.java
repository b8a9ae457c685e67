package nl.quarara.vegas.suite;

/**
 * Rows with a null value are not shown on the about screen.
 */
public interface Application {

  // rows of {group label, field label, value}
  String[][] getApplicationInfo();
}
