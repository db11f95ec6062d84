/*
 * Stand-in for the driver's oracle.jdbc.internal.OracleConnection, served by StandInDatabase.
 */
package oracle.jdbc.internal;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {
  /** A system change number; each call gives a larger one. */
  long getCurrentSCN() throws SQLException;
}
