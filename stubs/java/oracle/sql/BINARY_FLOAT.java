/*
 * Stand-in for the driver's oracle.sql.BINARY_FLOAT: a float, encoded as its 4 IEEE 754 bytes.
 */
package oracle.sql;

import java.nio.ByteBuffer;

public class BINARY_FLOAT extends Datum {
  public BINARY_FLOAT(byte[] bytes) {
    super(bytes);
  }

  public BINARY_FLOAT(float value) {
    super(ByteBuffer.allocate(4).putFloat(value).array());
  }

  public float floatValue() {
    return ByteBuffer.wrap(shareBytes()).getFloat();
  }
}
