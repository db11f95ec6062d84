/*
 * Helpers that read database metadata for export. They build a DBContext with the session
 * timezone, map a query's result columns to an ITable, list a table's columns, and estimate its
 * row count from data dictionary views. getTable walks the columns of the user query's result set,
 * looks each one up in the table metadata by name, renames it through an optional map, and adds a
 * typed column to a TableBuilder. An unsupported column type makes it fail with SQLException. The
 * dictionary queries bind the owner and table name as parameters.
 */
package oracle.hadoop.ctoh;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.database.TableBuilder;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.Table;
import oracle.jdbc.OracleResultSetMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * Utility class to get access to data-base objects
 */
public final class DatabaseUtil {
  private static final Log LOG = LogFactory.getLog(DatabaseUtil.class);

  private DatabaseUtil() {}

  /**
   * With a null map, the name is returned unchanged; an unmapped name is also returned unchanged,
   * with a warning. For example, with {"ENAME"→"EMP_NAME"}, "ENAME" gives "EMP_NAME" and "SAL"
   * gives "SAL".
   */
  private static String getColumnName(Map<String, String> oldToNewName,
                                     String colmName) {
    if(null == oldToNewName) {
      return colmName;
    }

    String newName = oldToNewName.get(colmName);

    if(null == newName) {
      if(LOG.isWarnEnabled()) {
        LOG.warn("Column " + colmName + " obtained from ResultSet is not mapped to a Column");
      }
      return colmName;
    }

    return newName;
  }

  /**
   * Get a DBContext Object from the given configuration and dbmd
   * <p>
   * Note: It sets sessionTimezone property in the Configuration
   */
  static DBContext getDBContext(Configuration conf, DBMetadata dbmd)
                  throws SQLException {
    // Copies the ctoh session timezone into the loader's connection property before the context is
    // created, so the passed configuration is changed as a side effect.
    conf.set("oracle.hadoop.loader.connection.sessionTimezone",
             ConfProperty.getSessionTimezone(conf));
    return Utils.createDBContext(conf, dbmd);
  }

  /**
   * Always throws, so the break statements after its calls in getTable are never reached.
   */
  private static void throwSQLException(String message) throws SQLException {
    if(LOG.isErrorEnabled()) {
      LOG.error(message);
    }
    throw new SQLException(message);
  }

  /**
   * Creates a ITable Object for the table from the DBMetadata.
   * Only the columns in the ResultSetMetaData (queried by user)
   * are stored as columns in the Table
   *
   * @param context DBContext
   * @param dbmd DBMetadata of table under access
   * @param orsmd OracleResultSetMetaData obtained from user query
   * @param oldToNewName Mapping between oldName to new name for columns
   * @return ITable representing the table
   */
  static ITable
          getTable(DBContext context, DBMetadata dbmd,
                 OracleResultSetMetaData orsmd,
                 Map<String, String> oldToNewName) throws SQLException {

    Table tableMetadata = dbmd.getTable();
    String schema = tableMetadata.getOwner();
    String tableName = tableMetadata.getName();
    TableBuilder tableBuilder = new TableBuilder(context,
                                                 schema, tableName, true);

    // JDBC column indexes start at 1, so the loop runs from 1 to columnCount. The ITable's columns
    // follow the query's select-list order, not the table's definition order.
    int columnCount = orsmd.getColumnCount();

    for(int i = 1; i <= columnCount; ++i) {
      String colmName = orsmd.getColumnName(i);
      // The lookup uses the result-set name, not the renamed one, so the select list must carry
      // the table's own column names; renaming applies only to the output column.
      Column colm = tableMetadata.getColumn(colmName);
      Enums.COL_TYPE colType = colm.getColumnType();
      String name = getColumnName(oldToNewName, colmName);

      switch(colType) {
        case VARCHAR2:
          if(colm.isNChar()) {
            tableBuilder.addNVarchar2(name, colm.getLength(), colm. getCharLength());
          }
          else {
            tableBuilder.addVarchar2(name, colm.getLength(), colm. getCharLength());
          }
          break;

        case NUMBER:
          tableBuilder.addNumber(name, colm.getPrecision(), colm.getScale());
          break;

        case DATE:
          tableBuilder.addDate(name);
          break;

        case RAW:
          tableBuilder.addRaw(name, colm.getLength());
          break;

        case CHAR:
          if(colm.isNChar()) {
            tableBuilder.addNChar(name, colm.getLength(), colm.getCharLength());
          }
          else {
            tableBuilder.addChar(name, colm.getLength(), colm.getCharLength());
          }
          break;

        case BINARY_FLOAT:
          tableBuilder.addBinaryFloat(name);
          break;

        case BINARY_DOUBLE:
          tableBuilder.addBinaryDouble(name);
          break;

        case TIMESTAMP:
          // For TIMESTAMP, the scale holds the fractional-seconds precision.
          int fracSecs = colm.getScale();
          tableBuilder.addTimestamp(name, fracSecs);
          break;

        case TIMESTAMPTZ:
          // TIMESTAMP WITH TIME ZONE is rejected, and so is WITH LOCAL TIME ZONE further down.
          throwSQLException("Unsupported Type " + colType.name() +   " for column " + colmName);
          break;

        case INTERVALYM:
          int yearPrecision = colm.getPrecision();
          tableBuilder.addIntervalYM(name, yearPrecision);
          break;

        case INTERVALDS:
          // INTERVAL DAY TO SECOND takes the day precision from the precision and the seconds
          // precision from the scale.
          int dayPrecision = colm.getPrecision();
          int secPrecision = colm.getScale();
          tableBuilder.addIntervalDS(name, dayPrecision, secPrecision);
          break;

        case TIMESTAMPLTZ:
          throwSQLException("Unsupported Type " + colType.name() + " for column " + colmName);
          break;

        case CLOB:
          if(colm.isNClob()) {
            tableBuilder.addNClob(name);
          }
          else {
            tableBuilder.addClob(name);
          }
          break;

        case BLOB:
          tableBuilder.addBlob(name);
          break;

        case ROWID:
          tableBuilder.addRowID(name);
          break;

        case UROWID:
          tableBuilder.addURowID(name);
          break;

        case UNSUPPORTED:
          throwSQLException("Unsupported Type for column " + colmName);
          break;

        default:
          throwSQLException("Encountered a bug for column " + colmName);
      }
    }

    return tableBuilder.createTable();
  }

  //TODO: Support This Method
  static ITable
          getTable(DBContext context,
                 OracleResultSetMetaData orsmd,
                 String schema, String table,
                 Map<String, String> oldToNewName) throws SQLException {
    throw new UnsupportedOperationException("This Method has not been "
                                          + "implemented yet");
  }

  static
  ArrayList<String> getTableColumns(Connection conn,
                                    String schema, String table)
                              throws SQLException {
    // ORDER BY COLUMN_ID returns names in table definition order; the owner and table name are
    // matched exactly as passed.
    String query =
          "SELECT COLUMN_NAME FROM SYS.ALL_TAB_COLUMNS " +
          "WHERE OWNER=? AND TABLE_NAME=? ORDER BY COLUMN_ID";
    try(PreparedStatement pstmt = conn.prepareStatement(query)) {

      pstmt.setString(1, schema);
      pstmt.setString(2, table);
      // The ResultSet is closed together with the statement when the try block ends.
      ResultSet rs = pstmt.executeQuery();
      ArrayList<String> columns = new ArrayList<String>();
      while(rs.next()) {
        columns.add(rs.getString(1));
      }
      return columns;
    }
  }

  static
  long getApproxTableNumRows(Connection conn, String schema, String table) {
    String query =
          "SELECT NUM_ROWS FROM SYS.ALL_TABLES " +
          "WHERE OWNER=? AND TABLE_NAME=?";
    // If unable to find the row-count, assume it is large enough
    long numRows = Integer.MAX_VALUE;
    try(PreparedStatement pstmt = conn.prepareStatement(query)) {
      pstmt.setString(1, schema);
      pstmt.setString(2, table);
      ResultSet resultSet = pstmt.executeQuery();
      // If no row is found, for example because the table is not visible to this user, numRows
      // keeps Integer.MAX_VALUE.
      if(resultSet.next()) {
        // getLong returns 0 for a SQL NULL, for example when no statistics have been gathered, and
        // the check below maps that to Integer.MAX_VALUE.
        numRows = resultSet.getLong(1);
      }
    }
    catch(SQLException sqle) {
      if(LOG.isWarnEnabled()) {
        LOG.warn("Failed to get row-count from ALL_TABLES for " +
        schema + "." + table, sqle);
      }
    }

    // A NULL, zero or negative count all become Integer.MAX_VALUE; for example, statistics that
    // report 0 rows return 2147483647.
    if(numRows <= 0) {
      return Integer.MAX_VALUE;
    }

    return numRows;
  }
}
