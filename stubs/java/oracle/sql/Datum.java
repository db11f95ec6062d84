/*
 * Stand-in for the database driver's oracle.sql.Datum, which is not available here: a column
 * value held as the bytes of this stand-in's own encoding. Each subclass turns its Java value into
 * those bytes and back, so the writing side (getOracleObject) and the reading side share one codec.
 */
package oracle.sql;

public abstract class Datum {
  private final byte[] bytes;

  protected Datum(byte[] bytes) {
    this.bytes = bytes;
  }

  /** The encoded bytes themselves, not a copy. */
  public byte[] shareBytes() {
    return bytes;
  }
}
