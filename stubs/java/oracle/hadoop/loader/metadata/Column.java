/*
 * Stand-in for the loader library's metadata Column, which is not available here: a column of a
 * table as the database describes it.
 */
package oracle.hadoop.loader.metadata;

public class Column {
  private final Enums.COL_TYPE columnType;
  private final int length;
  private final int charLength;
  private final int precision;
  private final int scale;
  private final boolean nChar;

  Column(Enums.COL_TYPE columnType, int length, int charLength, int precision, int scale,
         boolean nChar) {
    this.columnType = columnType;
    this.length = length;
    this.charLength = charLength;
    this.precision = precision;
    this.scale = scale;
    this.nChar = nChar;
  }

  public Enums.COL_TYPE getColumnType() {
    return columnType;
  }

  /** Length in bytes. */
  public int getLength() {
    return length;
  }

  /** Length in characters. */
  public int getCharLength() {
    return charLength;
  }

  /** Precision; of an interval, its leading field precision. */
  public int getPrecision() {
    return precision;
  }

  /** Scale; of a timestamp or a day to second interval, its fractional seconds precision. */
  public int getScale() {
    return scale;
  }

  /** Whether the column is in the national character set. */
  public boolean isNChar() {
    return nChar;
  }

  public boolean isNClob() {
    return nChar && columnType == Enums.COL_TYPE.CLOB;
  }
}
