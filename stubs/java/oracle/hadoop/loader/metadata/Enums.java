/*
 * Stand-in for the loader library's metadata Enums, which are not available here.
 */
package oracle.hadoop.loader.metadata;

public final class Enums {
  private Enums() {
  }

  /** The column types of the source database. */
  public enum COL_TYPE {
    VARCHAR2, NUMBER, DATE, RAW, CHAR, BINARY_FLOAT, BINARY_DOUBLE, TIMESTAMP, TIMESTAMPTZ,
    TIMESTAMPLTZ, INTERVALYM, INTERVALDS, CLOB, BLOB, ROWID, UROWID, UNSUPPORTED
  }
}
