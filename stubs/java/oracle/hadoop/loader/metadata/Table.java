/*
 * Stand-in for the loader library's metadata Table, which is not available here.
 */
package oracle.hadoop.loader.metadata;

import java.util.Map;

public class Table {
  private final String owner;
  private final String name;
  private final Map<String, Column> columns;

  Table(String owner, String name, Map<String, Column> columns) {
    this.owner = owner;
    this.name = name;
    this.columns = columns;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  /** The column of that exact name, or null. */
  public Column getColumn(String columnName) {
    return columns.get(columnName);
  }
}
