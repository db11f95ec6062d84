/*
 * Stand-in for the loader library's Utils, which are not available here.
 */
package oracle.hadoop.loader;

import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.ZoneId;

import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.metadata.DBMetadata;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public final class Utils {
  /** The session time zone: LOCAL (this JVM's) or a time zone id. */
  static final String SESSION_TIMEZONE_PROP = "oracle.hadoop.loader.connection.sessionTimezone";

  private Utils() {
  }

  public static DBContext createDBContext(Configuration conf, DBMetadata dbmd)
    throws SQLException {
    String timeZone = conf.get(SESSION_TIMEZONE_PROP, "LOCAL").trim();
    try {
      return new DBContext(dbmd.getDBProps(), "LOCAL".equalsIgnoreCase(timeZone)
                                              ? ZoneId.systemDefault() : ZoneId.of(timeZone));
    } catch (DateTimeException e) {
      throw new SQLException("Invalid session time zone " + timeZone, e);
    }
  }

  /** The file name of the base name and the extension, for the given format. */
  public static String generateFileName(TaskAttemptContext context, String format,
                                        String basename, String extension) {
    return basename + "." + extension;
  }
}
