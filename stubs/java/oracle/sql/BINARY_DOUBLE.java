/*
 * Stand-in for the driver's oracle.sql.BINARY_DOUBLE: a double, encoded as its 8 IEEE 754 bytes.
 */
package oracle.sql;

import java.nio.ByteBuffer;

public class BINARY_DOUBLE extends Datum {
  public BINARY_DOUBLE(byte[] bytes) {
    super(bytes);
  }

  public BINARY_DOUBLE(double value) {
    super(ByteBuffer.allocate(8).putDouble(value).array());
  }

  public double doubleValue() {
    return ByteBuffer.wrap(shareBytes()).getDouble();
  }
}
