/*
 * Stand-in for the loader library's InputField, which is not available here: one input value.
 */
package oracle.hadoop.loader.database;

public class InputField {
  private String value;

  public void setString(String value) {
    this.value = value;
  }

  String getString() {
    return value;
  }
}
