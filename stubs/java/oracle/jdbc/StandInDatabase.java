/*
 * Stand-in for the source database and its driver, which can't be had here: an embedded H2
 * database (MODE=Oracle) behind the oracle.jdbc interfaces. open() connects to the H2 URL, makes
 * the dictionary views of catalog.sql and hands back proxies that answer what the export sends:
 * ROWID (H2's _ROWID_), "S"."T" PARTITION(P) (rows of the condition declared for P in
 * SYS.ALL_TAB_PARTITIONS), the chunking block (chunks of rows, or of blocks of ROWS_PER_BLOCK row
 * ids, in row id order) and getOracleObject. getCurrentSCN gives a growing number;
 * setSnapshotSCN is accepted, but the stand-in reads the current data, not the data as of an SCN.
 */
package oracle.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.internal.OracleStatement;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.CHAR;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;

import org.h2.api.Interval;
import org.h2.tools.SimpleResultSet;

public final class StandInDatabase {
  /** Row ids per block when chunking by blocks. */
  static final int ROWS_PER_BLOCK = 4;

  private static final AtomicLong LAST_SCN = new AtomicLong();
  private static final Object DELEGATE = new Object();
  private static final Pattern ROWID = Pattern.compile("(?<![\\w\"])ROWID(?![\\w\"])");
  private static final Pattern PARTITION =
    Pattern.compile("(\"(?:[^\"]|\"\")+\")\\.(\"(?:[^\"]|\"\")+\") PARTITION\\(([^)]+)\\)");

  private StandInDatabase() {
  }

  private interface Handler {
    Object call(Object proxy, Method method, Object[] args) throws Exception;
  }

  public static OracleConnection open(String url, String user, String password)
    throws SQLException {
    Connection conn = DriverManager.getConnection(url, user, password);
    try (InputStream in = StandInDatabase.class.getResourceAsStream("catalog.sql");
         Statement stmt = conn.createStatement()) {
      for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
        if (!sql.replaceAll("(?m)--.*$", "").isBlank()) {
          stmt.execute(sql);
        }
      }
    } catch (IOException | SQLException e) {
      conn.close();
      throw new SQLException("Failed to create the stand-in catalog", e);
    }
    return proxy(conn, (p, m, a) -> {
      switch (m.getName()) {
        case "getCurrentSCN":
          long now = System.currentTimeMillis();
          // The number is the clock in milliseconds, or one past the last number handed out by any
          // connection in this JVM when the clock has not moved on, so each call gets a larger
          // one; it is not read from the database, whose SCN does not follow the clock.
          return LAST_SCN.updateAndGet(last -> Math.max(last + 1, now));
        case "prepareStatement":
          PreparedStatement pstmt = conn.prepareStatement(rewrite(conn, (String) a[0]));
          return proxy(pstmt, (sp, sm, sa) -> statementCall(pstmt, sm),
                       PreparedStatement.class, OracleStatement.class);
        case "prepareCall":
          if (((String) a[0]).contains("GET_CHUNKS_BY_ROWID")) {
            return chunkCall(conn);
          }
          return DELEGATE;
        default:
          return DELEGATE;
      }
    }, OracleConnection.class);
  }

  private static Object statementCall(PreparedStatement pstmt, Method m) throws SQLException {
    switch (m.getName()) {
      case "setSnapshotSCN":
        return null;
      case "executeQuery":
        ResultSet rs = pstmt.executeQuery();
        return proxy(rs, (rp, rm, ra) -> {
          if (rm.getName().equals("getOracleObject")) {
            return getOracleObject(rs, (Integer) ra[0]);
          } else if (rm.getName().equals("getMetaData")) {
            return proxy(rs.getMetaData(), (mp, mm, ma) -> DELEGATE,
                         OracleResultSetMetaData.class);
          }
          return DELEGATE;
        }, OracleResultSet.class);
      default:
        return DELEGATE;
    }
  }

  /** The anonymous chunking block: parameters 2 to 5 in, the chunk cursor out as 6. */
  private static CallableStatement chunkCall(Connection conn) {
    Object[] params = new Object[7];
    return proxy(null, (p, m, a) -> {
      switch (m.getName()) {
        case "setString":
        case "setInt":
          params[(Integer) a[0]] = a[1];
          return null;
        case "registerOutParameter":
        case "close":
          return null;
        case "execute":
          params[6] = chunks(conn, (String) params[2], (String) params[3],
                             ((Integer) params[4]) != 0, (Integer) params[5]);
          return false;
        case "getObject":
          return params[(Integer) a[0]];
        default:
          // Only the calls that the chunking block makes are answered; any other call throws here,
          // where the driver's callable statement would carry it out.
          throw new SQLException("Not supported by the stand-in: " + m.getName());
      }
    }, CallableStatement.class);
  }

  private static ResultSet chunks(Connection conn, String owner, String table, boolean byRow,
                                  int chunkSize) throws SQLException {
    SimpleResultSet chunks = new SimpleResultSet();
    chunks.addColumn("START_ROWID", Types.VARCHAR, 20, 0);
    chunks.addColumn("END_ROWID", Types.VARCHAR, 20, 0);
    long rowsPerChunk = byRow ? chunkSize : (long) chunkSize * ROWS_PER_BLOCK;
    long chunk = Long.MIN_VALUE;
    long start = 0;
    long end = 0;
    long rowNumber = 0;
    String sql = "SELECT _ROWID_ FROM " + quote(owner) + "." + quote(table) + " ORDER BY _ROWID_";
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
      while (rs.next()) {
        long rowid = rs.getLong(1);
        long thisChunk = Math.floorDiv(byRow ? rowNumber++ : rowid - 1, rowsPerChunk);
        if (thisChunk != chunk) {
          if (chunk != Long.MIN_VALUE) {
            chunks.addRow(rowidString(start), rowidString(end));
          }
          chunk = thisChunk;
          start = byRow ? rowid : chunk * rowsPerChunk + 1;
        }
        end = byRow ? rowid : (chunk + 1) * rowsPerChunk;
      }
    }
    if (chunk != Long.MIN_VALUE) {
      chunks.addRow(rowidString(start), rowidString(end));
    }
    return chunks;
  }

  /** Row id strings of equal width, so that their order is the row order. */
  private static String rowidString(long rowid) {
    // These are H2 row ids written as zero-padded decimal digits, not the 18-character extended
    // ROWIDs that the source database hands out.
    return String.format("%019d", rowid);
  }

  private static String quote(String name) {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  private static String unquote(String name) {
    return name.substring(1, name.length() - 1).replace("\"\"", "\"");
  }

  private static String rewrite(Connection conn, String sql) throws SQLException {
    Matcher m = PARTITION.matcher(sql);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String filter = null;
      try (PreparedStatement pstmt = conn.prepareStatement(
             "SELECT PARTITION_FILTER FROM SYS.ALL_TAB_PARTITIONS "
             + "WHERE TABLE_OWNER = ? AND TABLE_NAME = ? AND PARTITION_NAME = ?")) {
        pstmt.setString(1, unquote(m.group(1)));
        pstmt.setString(2, unquote(m.group(2)));
        pstmt.setString(3, m.group(3).trim());
        try (ResultSet rs = pstmt.executeQuery()) {
          if (rs.next()) {
            filter = rs.getString(1);
          }
        }
      }
      if (filter == null) {
        throw new SQLException("Partition " + m.group(3) + " of " + m.group(1) + "."
                               + m.group(2) + " does not exist");
      }
      m.appendReplacement(out, Matcher.quoteReplacement(
        "(SELECT * FROM " + m.group(1) + "." + m.group(2) + " WHERE " + filter + ")"));
    }
    m.appendTail(out);
    return ROWID.matcher(out).replaceAll("_ROWID_");
  }

  private static Datum getOracleObject(ResultSet rs, int i) throws SQLException {
    Object value = rs.getObject(i);
    if (value == null) {
      return null;
    }
    ResultSetMetaData md = rs.getMetaData();
    switch (md.getColumnType(i)) {
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.SMALLINT:
      case Types.TINYINT:
        return new NUMBER(rs.getBigDecimal(i));
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
        return new CHAR(rs.getString(i));
      case Types.TIMESTAMP:
        LocalDateTime dateTime = rs.getObject(i, LocalDateTime.class);
        // The driver gives a TIMESTAMP for a TIMESTAMP(0) column, but here scale 0 stands for the
        // source database's DATE, as DBMetadata also maps it, so it comes back as a DATE.
        return md.getScale(i) == 0 ? new DATE(dateTime) : new TIMESTAMP(dateTime);
      case Types.DATE:
        return new DATE(rs.getObject(i, LocalDate.class).atStartOfDay());
      case Types.BINARY:
      case Types.VARBINARY:
        return new RAW(rs.getBytes(i));
      case Types.REAL:
        return new BINARY_FLOAT(rs.getFloat(i));
      case Types.FLOAT:
      case Types.DOUBLE:
        return new BINARY_DOUBLE(rs.getDouble(i));
      default:
        if (value instanceof Interval) {
          // the text between the quotes of the interval literal, such as 1-2 or 3 04:05:06
          String literal = value.toString();
          return new CHAR(literal.substring(literal.indexOf('\'') + 1,
                                            literal.lastIndexOf('\'')));
        }
        throw new SQLException("Unsupported column type " + md.getColumnTypeName(i));
    }
  }

  /**
   * A proxy of the given interfaces over target: unwrap gives the proxy itself, and each call
   * that the handler answers with DELEGATE goes to target.
   */
  @SuppressWarnings("unchecked")
  private static <T> T proxy(Object target, Handler handler, Class<?>... types) {
    return (T) Proxy.newProxyInstance(StandInDatabase.class.getClassLoader(), types, (p, m, a) -> {
      if (m.getName().equals("unwrap") && ((Class<?>) a[0]).isInstance(p)) {
        return p;
      }
      Object result = handler.call(p, m, a);
      if (result != DELEGATE) {
        return result;
      }
      try {
        return m.invoke(target, a);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    });
  }
}
