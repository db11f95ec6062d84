/*
 * Stand-in for the driver's oracle.sql.TIMESTAMP: a date and time without time zone, encoded as
 * 8 bytes of seconds since 1970-01-01T00:00 followed by 4 bytes of nanoseconds.
 */
package oracle.sql;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class TIMESTAMP extends Datum {
  public TIMESTAMP(byte[] bytes) {
    super(bytes);
  }

  public TIMESTAMP(LocalDateTime value) {
    super(ByteBuffer.allocate(12).putLong(value.toEpochSecond(ZoneOffset.UTC))
          .putInt(value.getNano()).array());
  }

  public LocalDateTime toLocalDateTime() {
    ByteBuffer buffer = ByteBuffer.wrap(shareBytes());
    long seconds = buffer.getLong();
    int nanos = buffer.remaining() >= 4 ? buffer.getInt() : 0;
    return LocalDateTime.ofEpochSecond(seconds, nanos, ZoneOffset.UTC);
  }
}
