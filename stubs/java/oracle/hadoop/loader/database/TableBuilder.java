/*
 * Stand-in for the loader library's TableBuilder, which is not available here: builds the table
 * that the dump files describe. Its metadata text has a TABLE line, then one COLUMN line per
 * column: type code, length, char length, precision, scale, character set form (1 database,
 * 2 national) and name, separated by tabs.
 */
package oracle.hadoop.loader.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableBuilder {
  public static final int VARCHAR2 = 1;
  public static final int NUMBER = 2;
  public static final int DATE = 12;
  public static final int RAW = 23;
  public static final int ROWID = 69;
  public static final int CHAR = 96;
  public static final int BINARY_FLOAT = 100;
  public static final int BINARY_DOUBLE = 101;
  public static final int CLOB = 112;
  public static final int BLOB = 113;
  public static final int TIMESTAMP = 180;
  public static final int INTERVALYM = 182;
  public static final int INTERVALDS = 183;
  public static final int UROWID = 208;

  private final String schema;
  private final String tableName;
  private final List<IColumn> columns = new ArrayList<IColumn>();
  private final StringBuilder metadata = new StringBuilder();

  public TableBuilder(DBContext context, String schema, String tableName, boolean external) {
    this.schema = schema;
    this.tableName = tableName;
  }

  private void add(String name, int type, int length, int charLength, int precision, int scale,
                   int charsetForm) {
    columns.add(() -> type);
    metadata.append("COLUMN\t").append(type).append('\t').append(length).append('\t')
      .append(charLength).append('\t').append(precision).append('\t').append(scale).append('\t')
      .append(charsetForm).append('\t').append(name).append('\n');
  }

  public void addVarchar2(String name, int length, int charLength) {
    add(name, VARCHAR2, length, charLength, 0, 0, 1);
  }

  public void addNVarchar2(String name, int length, int charLength) {
    add(name, VARCHAR2, length, charLength, 0, 0, 2);
  }

  public void addChar(String name, int length, int charLength) {
    add(name, CHAR, length, charLength, 0, 0, 1);
  }

  public void addNChar(String name, int length, int charLength) {
    add(name, CHAR, length, charLength, 0, 0, 2);
  }

  public void addNumber(String name, int precision, int scale) {
    add(name, NUMBER, 22, 0, precision, scale, 0);
  }

  public void addDate(String name) {
    add(name, DATE, 7, 0, 0, 0, 0);
  }

  public void addRaw(String name, int length) {
    add(name, RAW, length, 0, 0, 0, 0);
  }

  public void addBinaryFloat(String name) {
    add(name, BINARY_FLOAT, 4, 0, 0, 0, 0);
  }

  public void addBinaryDouble(String name) {
    add(name, BINARY_DOUBLE, 8, 0, 0, 0, 0);
  }

  public void addTimestamp(String name, int fractionalSecondsPrecision) {
    add(name, TIMESTAMP, 11, 0, 0, fractionalSecondsPrecision, 0);
  }

  public void addIntervalYM(String name, int yearPrecision) {
    add(name, INTERVALYM, 5, 0, yearPrecision, 0, 0);
  }

  public void addIntervalDS(String name, int dayPrecision, int fractionalSecondsPrecision) {
    add(name, INTERVALDS, 11, 0, dayPrecision, fractionalSecondsPrecision, 0);
  }

  public void addClob(String name) {
    add(name, CLOB, 4000, 0, 0, 0, 1);
  }

  public void addNClob(String name) {
    add(name, CLOB, 4000, 0, 0, 0, 2);
  }

  public void addBlob(String name) {
    add(name, BLOB, 4000, 0, 0, 0, 0);
  }

  public void addRowID(String name) {
    add(name, ROWID, 10, 0, 0, 0, 0);
  }

  public void addURowID(String name) {
    add(name, UROWID, 4000, 0, 0, 0, 0);
  }

  public ITable createTable() {
    final List<IColumn> tableColumns = Collections.unmodifiableList(new ArrayList<IColumn>(columns));
    final String dpMetadata = "TABLE\t" + schema + "\t" + tableName + "\n" + metadata;
    return new ITable() {
      @Override
      public List<IColumn> getColumns() {
        return tableColumns;
      }

      @Override
      public String getDPMetadata() {
        return dpMetadata;
      }
    };
  }
}
