/*
 * Stand-in for the loader library's DBContext, which is not available here: what the dump file
 * writers take from the source database and the session.
 */
package oracle.hadoop.loader.database;

import java.time.ZoneId;
import java.util.Properties;

import oracle.sql.CharacterSet;

public class DBContext {
  public enum DB_PROPERTY {
    DBVersion
  }

  private final Properties dbProps;
  private final ZoneId sessionTimeZone;

  public DBContext(Properties dbProps, ZoneId sessionTimeZone) {
    this.dbProps = dbProps;
    this.sessionTimeZone = sessionTimeZone;
  }

  public String getDatabaseProperty(DB_PROPERTY property) {
    return dbProps.getProperty(property.name());
  }

  /** The id of the character set of the given form (1 database, 2 national). */
  public int getCharsetID(int charsetForm, boolean useFixedWidth) {
    return CharacterSet.AL32UTF8_CHARSET;
  }

  public String getCharsetName() {
    return dbProps.getProperty("NLS_CHARACTERSET");
  }

  /** The platform, with the session time zone. */
  public String getPortString() {
    return System.getProperty("os.name") + "/" + System.getProperty("os.arch") + " "
           + sessionTimeZone.getId();
  }
}
