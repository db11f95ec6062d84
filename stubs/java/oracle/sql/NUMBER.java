/*
 * Stand-in for the driver's oracle.sql.NUMBER: a decimal number, encoded as the text of its
 * plain decimal form.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public class NUMBER extends Datum {
  public NUMBER(byte[] bytes) {
    super(bytes);
  }

  public NUMBER(BigDecimal value) {
    super(value.toPlainString().getBytes(StandardCharsets.US_ASCII));
  }

  public BigDecimal bigDecimalValue() {
    return new BigDecimal(new String(shareBytes(), StandardCharsets.US_ASCII));
  }

  public int intValue() {
    return bigDecimalValue().intValueExact();
  }

  public long longValue() {
    return bigDecimalValue().longValueExact();
  }
}
