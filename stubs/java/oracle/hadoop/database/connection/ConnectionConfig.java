/*
 * Stand-in for the connection library's ConnectionConfig, which is not available here: the
 * settings one connection is opened with. close() wipes the password.
 */
package oracle.hadoop.database.connection;

import java.util.Arrays;

public class ConnectionConfig implements AutoCloseable {
  private final String url;
  private final String user;
  private final char[] password;
  private final String tnsEntry;
  private final String tnsAdmin;
  private final String walletLocation;

  public ConnectionConfig(String url, String user, char[] password, String tnsEntry,
                          String tnsAdmin, String walletLocation) {
    this.url = url;
    this.user = user;
    this.password = password;
    this.tnsEntry = tnsEntry;
    this.tnsAdmin = tnsAdmin;
    this.walletLocation = walletLocation;
  }

  String getUrl() {
    return url;
  }

  String getUser() {
    return user;
  }

  char[] getPassword() {
    return password;
  }

  @Override
  public String toString() {
    return "url=" + url + ", user=" + user + ", tnsEntry=" + tnsEntry + ", tnsAdmin=" + tnsAdmin
           + ", walletLocation=" + walletLocation;
  }

  @Override
  public void close() {
    if (password != null) {
      Arrays.fill(password, '\0');
    }
  }
}
