/*
 * Stand-in for the driver's oracle.jdbc.OracleResultSet, served by StandInDatabase.
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.Datum;

public interface OracleResultSet extends ResultSet {
  /** The column's value as a Datum of the column's type, or null for NULL. */
  Datum getOracleObject(int columnIndex) throws SQLException;
}
