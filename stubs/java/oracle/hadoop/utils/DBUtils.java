/*
 * Stand-in for the product's shared DBUtils, which is not available here: SQL names and the
 * checks of tables and columns through the connection's metadata.
 */
package oracle.hadoop.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class DBUtils {
  private DBUtils() {
  }

  /**
   * Splits a list of SQL names at the delimiter, outside double quotes. The names are trimmed
   * and keep their quotes.
   */
  public static List<String> parseSQLIdentifiers(String names, char delim)
    throws ParseException {
    List<String> list = new ArrayList<String>();
    StringBuilder name = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i <= names.length(); i++) {
      char c = i < names.length() ? names.charAt(i) : delim;
      if (c == '"') {
        quoted = !quoted;
      } else if (c == delim && !quoted) {
        String item = name.toString().trim();
        if (item.isEmpty() || item.equals("\"\"")) {
          throw new ParseException("Empty name in " + names, i);
        }
        list.add(item);
        name.setLength(0);
        continue;
      }
      name.append(c);
    }
    if (quoted) {
      throw new ParseException("Unterminated quote in " + names, names.length());
    }
    return list;
  }

  /** [schema or null, table] of TABLE or SCHEMA.TABLE. */
  public static String[] splitTableName(String tableName) throws ParseException {
    if (tableName == null) {
      throw new ParseException("No table name", 0);
    }
    List<String> parts = parseSQLIdentifiers(tableName, '.');
    if (parts.size() > 2) {
      throw new ParseException("Too many parts in table name " + tableName, 0);
    }
    return parts.size() == 1 ? new String[] {null, parts.get(0)}
                             : new String[] {parts.get(0), parts.get(1)};
  }

  /** A quoted name without its quotes, an unquoted one in upper case. */
  public static String normalizeSQLName(String name) {
    String trimmed = name.trim();
    if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
      return trimmed.substring(1, trimmed.length() - 1).replace("\"\"", "\"");
    }
    return trimmed.toUpperCase(Locale.ROOT);
  }

  public static boolean checkTableName(Connection conn, String schema, String table)
    throws SQLException {
    try (ResultSet rs = conn.getMetaData().getTables(null, escape(conn, schema),
                                                     escape(conn, table), null)) {
      while (rs.next()) {
        if (rs.getString("TABLE_SCHEM").equals(schema)
            && rs.getString("TABLE_NAME").equals(table)) {
          return true;
        }
      }
      return false;
    }
  }

  /** Whether every one of the columns is a column of the table. */
  public static boolean checkTableColumns(Connection conn, String schema, String table,
                                          List<String> columns) throws SQLException {
    Set<String> tableColumns = new HashSet<String>();
    try (ResultSet rs = conn.getMetaData().getColumns(null, escape(conn, schema),
                                                      escape(conn, table), null)) {
      while (rs.next()) {
        if (rs.getString("TABLE_SCHEM").equals(schema)
            && rs.getString("TABLE_NAME").equals(table)) {
          tableColumns.add(rs.getString("COLUMN_NAME"));
        }
      }
    }
    return tableColumns.containsAll(columns);
  }

  private static String escape(Connection conn, String name) throws SQLException {
    String escape = conn.getMetaData().getSearchStringEscape();
    return name.replace(escape, escape + escape).replace("_", escape + "_")
               .replace("%", escape + "%");
  }
}
