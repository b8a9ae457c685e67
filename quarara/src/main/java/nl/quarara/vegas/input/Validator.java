/*
 * Answers whether one string value is acceptable.
 */
package nl.quarara.vegas.input;

public interface Validator {

  boolean isValid(String value);
}
