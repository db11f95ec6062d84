/*
 * Stand-in for the driver's oracle.sql.CHAR: text in the database character set of this
 * stand-in, UTF-8. Also used for the text of CLOB and interval values.
 */
package oracle.sql;

import java.nio.charset.StandardCharsets;

public class CHAR extends Datum {
  public CHAR(byte[] bytes) {
    super(bytes);
  }

  public CHAR(String value) {
    super(value.getBytes(StandardCharsets.UTF_8));
  }

  public String stringValue() {
    return new String(shareBytes(), StandardCharsets.UTF_8);
  }
}
