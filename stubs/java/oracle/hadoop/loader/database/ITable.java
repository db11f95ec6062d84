/*
 * Stand-in for the loader library's ITable, which is not available here.
 */
package oracle.hadoop.loader.database;

import java.util.List;

public interface ITable {
  List<IColumn> getColumns();

  /** The table's metadata as the dump files carry it; DPMetadata parses it. */
  String getDPMetadata();
}
