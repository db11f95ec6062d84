/*
 * Stand-in for the driver's oracle.jdbc.internal.OracleStatement, served by StandInDatabase.
 */
package oracle.jdbc.internal;

import java.sql.SQLException;
import java.sql.Statement;

public interface OracleStatement extends Statement {
  /** Asks the statement to read the data as of the given SCN. */
  void setSnapshotSCN(long scn) throws SQLException;
}
