/*
 * Stand-in for the loader library's IColumn, which is not available here.
 */
package oracle.hadoop.loader.database;

public interface IColumn {
  /** The type code of the column, as in the dump file's metadata. */
  int getDataType();
}
