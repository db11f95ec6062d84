/*
 * Stand-in for the loader library's TableRow, which is not available here: the bytes of each
 * column of one row, null for NULL.
 */
package oracle.hadoop.loader.database;

import oracle.hadoop.loader.OraLoaderException;
import oracle.sql.CHAR;

public class TableRow {
  private final ITable table;
  private final byte[][] columnStorage;

  public TableRow(ITable table, int columnCount) {
    this.table = table;
    this.columnStorage = new byte[columnCount][];
  }

  public void setSharedBytes(int index, byte[] bytes) {
    columnStorage[index] = bytes;
  }

  /** Sets a character column (VARCHAR2, CHAR, CLOB) from text. */
  public void setColumnValue(int index, InputField inputField) throws OraLoaderException {
    int type = table.getColumns().get(index).getDataType();
    if (type != TableBuilder.VARCHAR2 && type != TableBuilder.CHAR && type != TableBuilder.CLOB) {
      throw new OraLoaderException("Column " + index + " of type " + type + " takes no text");
    }
    String value = inputField.getString();
    columnStorage[index] = value == null ? null : new CHAR(value).shareBytes();
  }

  public int getColumnSize(int index) {
    return columnStorage[index] == null ? 0 : columnStorage[index].length;
  }

  public byte[][] getColumnStorage() {
    return columnStorage;
  }

  public ITable getTable() {
    return table;
  }
}
