/*
 * Stand-in for the driver's oracle.jdbc.OracleResultSetMetaData, served by StandInDatabase.
 */
package oracle.jdbc;

import java.sql.ResultSetMetaData;

public interface OracleResultSetMetaData extends ResultSetMetaData {
}
