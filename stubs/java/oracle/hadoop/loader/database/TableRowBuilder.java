/*
 * Stand-in for the loader library's TableRowBuilder, which is not available here.
 */
package oracle.hadoop.loader.database;

public class TableRowBuilder {
  private final ITable table;

  public TableRowBuilder(DBContext context, ITable table) {
    this.table = table;
  }

  public TableRow createTableRow() {
    return new TableRow(table, table.getColumns().size());
  }
}
