/*
 * Stand-in for the product's shared MiscUtils, which is not available here.
 */
package oracle.hadoop.utils;

public final class MiscUtils {
  private MiscUtils() {
  }

  /** The name in double quotes, with each double quote in it doubled. */
  public static String enquoteDouble(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }
}
