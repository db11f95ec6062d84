/*
 * Stand-in for the driver's oracle.sql.DATE: a date and time to the second, encoded as the
 * TIMESTAMP stand-in without its nanoseconds.
 */
package oracle.sql;

import java.time.LocalDateTime;
import java.util.Arrays;

public class DATE extends TIMESTAMP {
  public DATE(byte[] bytes) {
    super(bytes);
  }

  public DATE(LocalDateTime value) {
    this(Arrays.copyOf(new TIMESTAMP(value.withNano(0)).shareBytes(), 8));
  }
}
