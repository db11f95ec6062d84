/*
 * Stand-in for the driver's oracle.sql.CharacterSet. This stand-in knows one database character
 * set, UTF-8, under the id that its DBContext gives.
 */
package oracle.sql;

public class CharacterSet {
  public static final int AL32UTF8_CHARSET = 873;

  private final int id;

  private CharacterSet(int id) {
    this.id = id;
  }

  public static CharacterSet make(int id) {
    if (id != AL32UTF8_CHARSET) {
      throw new IllegalArgumentException("Unsupported character set id " + id);
    }
    return new CharacterSet(id);
  }

  public int getOracleId() {
    return id;
  }
}
