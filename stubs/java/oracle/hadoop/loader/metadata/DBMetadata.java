/*
 * Stand-in for the loader library's DBMetadata, which is not available here: the columns of a
 * table of the source-database stand-in (H2 in MODE=Oracle), with H2's types taken back to the
 * source database's: a TIMESTAMP(0) is a DATE, DECFLOAT a NUMBER without precision (0, -127),
 * an integer type an INTEGER, that is a NUMBER of scale 0 without precision (0, 0).
 * H2 keeps no national character set, so no column is NCHAR, NVARCHAR2 or NCLOB here.
 */
package oracle.hadoop.loader.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class DBMetadata {
  /** The scale of a NUMBER declared without precision and scale. */
  static final int NO_SCALE = -127;

  private final Table table;
  private final Properties dbProps = new Properties();

  public DBMetadata(Connection conn, String schema, String tableName) throws SQLException {
    Map<String, Column> columns = new LinkedHashMap<String, Column>();
    try (PreparedStatement pstmt = conn.prepareStatement(
           "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, CHARACTER_OCTET_LENGTH, "
           + "NUMERIC_PRECISION, NUMERIC_SCALE, DATETIME_PRECISION, INTERVAL_TYPE, "
           + "INTERVAL_PRECISION FROM INFORMATION_SCHEMA.COLUMNS "
           + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
      pstmt.setString(1, schema);
      pstmt.setString(2, tableName);
      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) {
          columns.put(rs.getString(1), column(rs));
        }
      }
    }
    if (columns.isEmpty()) {
      throw new SQLException("Table " + schema + "." + tableName + " was not found");
    }
    table = new Table(schema, tableName, columns);
    dbProps.setProperty("DBVersion", conn.getMetaData().getDatabaseProductVersion());
    dbProps.setProperty("NLS_CHARACTERSET", "AL32UTF8");
  }

  private static Column column(ResultSet rs) throws SQLException {
    String type = rs.getString(2);
    int precision = rs.getInt(5);
    int scale = rs.getInt(6);
    int fraction = rs.getInt(7);
    switch (type) {
      case "CHARACTER VARYING":
      case "CHARACTER":
        return new Column(type.equals("CHARACTER") ? Enums.COL_TYPE.CHAR : Enums.COL_TYPE.VARCHAR2,
                          rs.getInt(4), rs.getInt(3), 0, 0, false);
      case "NUMERIC":
        return new Column(Enums.COL_TYPE.NUMBER, 22, 0, precision, scale, false);
      case "DECFLOAT":
        return new Column(Enums.COL_TYPE.NUMBER, 22, 0, 0, NO_SCALE, false);
      case "TINYINT":
      case "SMALLINT":
      case "INTEGER":
      case "BIGINT":
        return new Column(Enums.COL_TYPE.NUMBER, 22, 0, 0, 0, false);
      case "TIMESTAMP":
        return fraction == 0 ? new Column(Enums.COL_TYPE.DATE, 7, 0, 0, 0, false)
                             : new Column(Enums.COL_TYPE.TIMESTAMP, 11, 0, 0, fraction, false);
      case "TIMESTAMP WITH TIME ZONE":
        return new Column(Enums.COL_TYPE.TIMESTAMPTZ, 13, 0, 0, fraction, false);
      case "BINARY VARYING":
        return new Column(Enums.COL_TYPE.RAW, rs.getInt(4), 0, 0, 0, false);
      case "REAL":
        return new Column(Enums.COL_TYPE.BINARY_FLOAT, 4, 0, 0, 0, false);
      case "DOUBLE PRECISION":
        return new Column(Enums.COL_TYPE.BINARY_DOUBLE, 8, 0, 0, 0, false);
      case "CHARACTER LARGE OBJECT":
        return new Column(Enums.COL_TYPE.CLOB, 4000, 0, 0, 0, false);
      case "BINARY LARGE OBJECT":
        return new Column(Enums.COL_TYPE.BLOB, 4000, 0, 0, 0, false);
      case "INTERVAL":
        return "YEAR TO MONTH".equals(rs.getString(8))
          ? new Column(Enums.COL_TYPE.INTERVALYM, 5, 0, rs.getInt(9), 0, false)
          : new Column(Enums.COL_TYPE.INTERVALDS, 11, 0, rs.getInt(9), fraction, false);
      default:
        return new Column(Enums.COL_TYPE.UNSUPPORTED, 0, 0, 0, 0, false);
    }
  }

  public Table getTable() {
    return table;
  }

  /** Properties of the database: its version (DBVersion) and character set. */
  public Properties getDBProps() {
    return dbProps;
  }
}
