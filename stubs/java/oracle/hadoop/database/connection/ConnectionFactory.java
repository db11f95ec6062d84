/*
 * Stand-in for the connection library's ConnectionFactory, which is not available here: opens the
 * source-database stand-in (oracle.jdbc.StandInDatabase, an H2 database) at the configured URL.
 * The stand-in has no TNS names or wallets: a URL is needed.
 */
package oracle.hadoop.database.connection;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.StandInDatabase;

public final class ConnectionFactory {
  private ConnectionFactory() {
  }

  public static Connection getConnection(ConnectionConfig cc) throws SQLException {
    if (cc.getUrl() == null) {
      throw new SQLException("No connection URL given (" + cc + ")");
    }
    char[] password = cc.getPassword();
    return StandInDatabase.open(cc.getUrl(), cc.getUser(),
                                password == null ? null : new String(password));
  }
}
