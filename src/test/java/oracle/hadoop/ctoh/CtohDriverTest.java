/*
 * Runs whole exports through CtohDriver against the example tables, then checks the dump files,
 * reports, counters and failures they produce. Each test builds its settings with ExportRun.conf
 * and runs or exports through ExportRun. It then reads the results back: dumpFiles lists the .dmp
 * files in name order, columnNames reads the table metadata of one dump, and readRows with
 * hasRowWith checks row contents. Tests that expect failure check either the exit code or the text
 * of the thrown exception. All tests share the database that createTables builds once, and some
 * add tables of their own.
 */
package oracle.hadoop.ctoh;

import static oracle.hadoop.ctoh.ExportRun.conf;
import static oracle.hadoop.ctoh.ExportRun.export;
import static oracle.hadoop.ctoh.ExportRun.out;
import static oracle.hadoop.ctoh.ExportRun.readRows;
import static oracle.hadoop.ctoh.ExportRun.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import oracle.hadoop.loader.lib.DPMetadata;
import oracle.hadoop.loader.lib.DataPumpMetadataReader;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureOutput;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.BeforeClass;
import org.junit.Test;

public class CtohDriverTest {

  @BeforeClass
  public static void createTables() throws Exception {
    ExportRun.createExampleTables();
  }

  private static File[] dumpFiles(File dir) {
    // listFiles returns null for a missing folder, and Arrays.sort then throws, so the folder must
    // exist. Sorting by name makes index 0 the first mapper's file.
    File[] files = dir.listFiles((d, name) -> name.endsWith(".dmp"));
    Arrays.sort(files);
    return files;
  }

  /**
   * Reads the table metadata at the start of one dump file and returns the column names in dump
   * order, after any renaming.
   */
  private static List<String> columnNames(File dumpFile) throws Exception {
    List<String> names = new ArrayList<String>();
    try (FileInputStream in = new FileInputStream(dumpFile)) {
      for (DPMetadata.Column column :
             DPMetadata.createDPMetadata(DataPumpMetadataReader.getTableMetadata(in)).getColumns()) {
        names.add(column.getName());
      }
    }
    return names;
  }

  private static boolean hasRowWith(List<byte[][]> rows, byte[] value) {
    for (byte[][] row : rows) {
      for (byte[] column : row) {
        // Compares byte contents, and the first match anywhere in any row ends the search.
        if (Arrays.equals(column, value)) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void exportsWholeTableWithReportsAndFigures() throws Exception {
    CtohDriver driver = new CtohDriver();
    // Three splits should give three dump files and three attempt reports, whose row counts must
    // add up to the 14 rows of EMP.
    Configuration conf = conf("EMP", "whole", "oracle.hadoop.ctoh.maxSplits", "3",
                              "oracle.hadoop.ctoh.initialFetchSize", "2");
    int exit = run(driver, conf);
    assertEquals(CtohDriver.EXIT_SUCCESS, exit);
    File dir = out("whole");
    assertEquals(3, dumpFiles(dir).length);
    assertTrue(new String(Files.readAllBytes(new File(dir, "_ctoh/jobReport.log").toPath()),
                          StandardCharsets.UTF_8).contains("RowCount: 14"));
    File[] reports = new File(dir, "_ctoh").listFiles((d, name) -> name.startsWith("attempt_")
                                                               && name.endsWith(".log"));
    assertEquals(3, reports.length);
    long rows = 0;
    for (File report : reports) {
      String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
      assertTrue(text.contains("SQL Query: SELECT") && text.contains("Bindings: [")
                 && text.contains("ByteCount: "));
      // The (?s) flag lets .* span lines, so only the digits after "RowCount: " remain; for
      // example, a report holding "RowCount: 5" yields 5. parseLong throws if a report lacks that
      // line.
      rows += Long.parseLong(text.replaceAll("(?s).*RowCount: (\\d+).*", "$1"));
    }
    assertEquals(14, rows);
    assertEquals(14, driver.getLoadedRowCount());
    assertEquals(0, driver.getFailedRowCount());
    assertEquals(100, driver.getPercentDone());
    assertTrue(driver.getPayloadSize() > 0);
    String jar = new File(conf.get("oracle.hadoop.ctoh.libjars")).getName();
    // conf points the cache path at WORK/cache, so the libjars jar is expected to be copied into
    // its lib folder.
    assertTrue(new File(ExportRun.WORK, "cache/lib/" + jar).isFile());

    List<byte[][]> read = readRows(dir);
    assertEquals(14, read.size());
    // The text is expected as UTF-8 bytes and the binary value byte for byte, which shows the dump
    // keeps the stored encoding.
    assertTrue(hasRowWith(read, "Grüße aus Köln".getBytes(StandardCharsets.UTF_8)));
    assertTrue(hasRowWith(read, new byte[] {(byte) 0xCA, (byte) 0xFE}));
    assertEquals(Arrays.asList("EMPNO", "ENAME", "JOB", "GRADE", "SAL", "BONUS", "BIG_ID",
                               "HIREDATE", "UPDATED", "BADGE", "RATING", "SCORE", "NOTES",
                               "PHOTO", "TENURE", "SHIFT"), columnNames(dumpFiles(dir)[0]));
  }

  @Test
  public void renamesChosenColumnsAndFiltersRows() throws Exception {
    // The table name is given in lower case, and the columns are given unquoted and quoted. The
    // map renames the first column to ID, upper-casing the unquoted name, and the second to Name,
    // keeping the case of the quoted name. The where clause keeps 7 of the 14 rows.
    File dir = export("emp", "renamed", "oracle.hadoop.ctoh.columns", "empno, \"ENAME\"",
                      "oracle.hadoop.ctoh.columns.map", "id,\"Name\"",
                      "oracle.hadoop.ctoh.whereClause", "SAL > 1500",
                      "oracle.hadoop.ctoh.datapumpType", "FS122");
    assertEquals(Arrays.asList("ID", "Name"), columnNames(dumpFiles(dir)[0]));
    List<byte[][]> rows = readRows(dir);
    assertEquals(7, rows.size());
    assertEquals(2, rows.get(0).length);
  }

  @Test
  public void columnAndTableErrorsStopTheRun() throws Exception {
    // Each case holds the table, then setting name/value pairs, then the message fragment expected
    // last. The quoted lower-case table name and the unknown schema must not be found, and a
    // three-part name must not parse.
    String[][] cases = {
      {"EMP", "oracle.hadoop.ctoh.columns.map", "A", "must be specified"},
      {"EMP", "oracle.hadoop.ctoh.columns", "ENAME,JOB", "oracle.hadoop.ctoh.columns.map", "A",
       "equal number of columns"},
      {"EMP", "oracle.hadoop.ctoh.columns", "ENAME,\"ENAME\"", "duplicate column names"},
      {"EMP", "oracle.hadoop.ctoh.columns", "ENAME,JOB", "oracle.hadoop.ctoh.columns.map", "A,a",
       "duplicate column names"},
      {"EMP", "oracle.hadoop.ctoh.columns", "ENAME,NOPE", "Invalid column names"},
      {"\"emp\"", "was not found"},
      {"NOPE.EMP", "was not found"},
      {"A.B.C", "Failed to parse"},
    };
    for (String[] c : cases) {
      // Dropping the first and last entries leaves only the setting pairs. For example, {"EMP",
      // columns, "ENAME,NOPE", message} leaves the two middle strings.
      String[] settings = Arrays.copyOfRange(c, 1, c.length - 1);
      Exception e = assertThrows(Exception.class,
                                 () -> run(new CtohDriver(), conf(c[0], "errors", settings)));
      assertTrue(e.getMessage(), e.getMessage().contains(c[c.length - 1]));
    }
  }

  @Test
  public void unsupportedColumnTypeFailsTheJob() throws Exception {
    try (Connection conn = ExportRun.connect(); Statement stmt = conn.createStatement()) {
      // A time-zone timestamp column makes the job itself fail, so the exit code reports a job
      // failure and no rows are loaded.
      stmt.execute("CREATE TABLE IF NOT EXISTS ZONED(ID NUMBER(4), AT TIMESTAMP WITH TIME ZONE)");
    }
    CtohDriver driver = new CtohDriver();
    assertEquals(CtohDriver.EXIT_JOB_FAILURE, run(driver, conf("ZONED", "zoned")));
    assertEquals(0, driver.getLoadedRowCount());
  }

  @Test
  public void settingChecksFail() throws Exception {
    // Each case holds a setting, its value (null unsets it) and a message fragment, and every case
    // must raise SQLException before any job runs.
    String[][] cases = {
      {"oracle.hadoop.ctoh.table", null, "oracle.hadoop.ctoh.table not specified"},
      {"oracle.hadoop.ctoh.libjars", " ", "oracle.hadoop.ctoh.libjars not specified"},
      {"oracle.hadoop.ctoh.minFetchSize", "0", "must not be smaller than 1"},
      {"oracle.hadoop.ctoh.initialFetchSize", "3000", "must not be greater than"},
      {"oracle.hadoop.ctoh.minFetchSize", "200", "must not be smaller than the value"},
      {"oracle.hadoop.ctoh.desiredByteFetchSize", "255", "smaller than 256"},
    };
    for (String[] c : cases) {
      SQLException e = assertThrows(SQLException.class,
                                    () -> run(new CtohDriver(), conf("EMP", "checks", c[0], c[1])));
      assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
    }
    // Removing the home setting is expected to fail only while the environment variable named by
    // CTOH_HOME_ENV is unset, and the message must name that variable.
    if (System.getenv(CtohDriver.CTOH_HOME_ENV) == null) {
      Exception e = assertThrows(IllegalArgumentException.class, () -> run(
        new CtohDriver(), conf("EMP", "checks", "oracle.hadoop.ctoh.home", null)));
      assertTrue(e.getMessage().contains(CtohDriver.CTOH_HOME_ENV));
    }
  }

  @Test
  public void emptySplitStillWritesTheMetadata() throws Exception {
    // Even with the row splitter allowed five splits, an empty table must yield exactly one dump
    // file that holds the metadata and no rows.
    File dir = export("EMPTY_T", "empty", "oracle.hadoop.ctoh.splitterType", "ROW_SPLITTER",
                      "oracle.hadoop.ctoh.maxSplits", "5");
    assertEquals(1, dumpFiles(dir).length);
    assertEquals(Arrays.asList("ID", "NAME"), columnNames(dumpFiles(dir)[0]));
    assertEquals(0, readRows(dir).size());
  }

  @Test
  public void fs102AndFs122HoldTheSameRows() throws Exception {
    // Both formats use one split and the same granule size, so their rows come back in the same
    // order and can be compared by index.
    String[] single = {"oracle.hadoop.ctoh.splitterType", "SINGLE_SPLITTER",
                       "oracle.hadoop.ctoh.output.granuleSize", "300"};
    File fs102 = export("EMP", "fs102", single);
    File fs122 = export("EMP", "fs122", "oracle.hadoop.ctoh.datapumpType", "FS122",
                        single[0], single[1], single[2], single[3]);
    // No temporary file may be left in the output folder after a successful run.
    assertFalse(String.join(",", fs102.list()).contains("tmp"));
    List<byte[][]> rows102 = readRows(fs102);
    List<byte[][]> rows122 = readRows(fs122);
    assertEquals(14, rows102.size());
    for (int i = 0; i < rows102.size(); i++) {
      assertArrayEquals(rows102.get(i), rows122.get(i));
    }
  }

  @Test
  public void movesDumpFilesAndRefusesClashes() throws Exception {
    File dest = out("moved");
    // The pairs set the destination folder, the base name and the extension, which together give
    // the expected file name emp-m-00000.dp.
    String[] settings = {"oracle.hadoop.ctoh.datapump.output", dest.getPath(),
                         "oracle.hadoop.ctoh.datapump.basename", "emp",
                         "oracle.hadoop.ctoh.datapump.extension", ".dp"};
    org.apache.hadoop.fs.FileUtil.fullyDelete(dest);
    assertEquals(CtohDriver.EXIT_SUCCESS, run(new CtohDriver(), conf("EMP", "move", settings)));
    // Names starting with a dot are skipped, such as the checksum files the local file system
    // writes beside each file.
    assertArrayEquals(new String[] {"emp-m-00000.dp"}, dest.list((d, name) -> !name.startsWith(".")));
    assertEquals(0, dumpFiles(out("move")).length);
    CtohDriver again = new CtohDriver();
    // The second run into the same destination clashes with the file already there. It gives a
    // transfer failure that counts all 14 rows as failed and none as loaded.
    assertEquals(CtohDriver.EXIT_DP_TRANSFER_FAILURE, run(again, conf("EMP", "move", settings)));
    assertEquals(14, again.getFailedRowCount());
    assertEquals(0, again.getLoadedRowCount());
    // settings[1] is the destination value; pointing it at the existing file itself must also fail
    // the transfer.
    settings[1] = new File(dest, "emp-m-00000.dp").getPath();
    assertEquals(CtohDriver.EXIT_DP_TRANSFER_FAILURE, run(new CtohDriver(), conf("EMP", "move", settings)));
    // as a new user, whose file systems are made anew from these settings
    Configuration refusing = conf("EMP", "move", "fs.file.impl", RefusingFileSystem.class.getName(),
                                  settings[0], out("refused").getPath());
    UserGroupInformation user = UserGroupInformation.createRemoteUser(
      UserGroupInformation.getCurrentUser().getShortUserName());
    assertEquals(CtohDriver.EXIT_DP_TRANSFER_FAILURE, (int) user.doAs(
      (PrivilegedExceptionAction<Integer>) () -> run(new CtohDriver(), refusing)));
  }

  /** A local file system that refuses, as HDFS may, renames into a folder named "refused". */
  public static class RefusingFileSystem extends LocalFileSystem {
    @Override
    public boolean rename(Path src, Path dst) throws IOException {
      // A rename into a folder named refused returns false without moving anything; every other
      // rename goes through to the local file system.
      return !dst.getParent().getName().equals("refused") && super.rename(src, dst);
    }
  }

  @Test
  public void connectionSettingsTravelOutsideTheJobConfiguration() throws Exception {
    // The password is AES-encrypted with a 16-byte key and Base64-encoded. The export then gets
    // only the ciphertext, the algorithm name and the Base64 key, while the plain password setting
    // is unset.
    byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    String encrypted = Base64.getEncoder().encodeToString(
      cipher.doFinal("tiger".getBytes(StandardCharsets.UTF_8)));
    export("EMP", "encrypted", "oracle.hadoop.ctoh.connection.password", null,
           "oracle.hadoop.ctoh.connection.encrypted.password", encrypted,
           "oracle.hadoop.ctoh.cipher.algorithm", "AES",
           "oracle.hadoop.ctoh.cipher.open.value", Base64.getEncoder().encodeToString(key));

    // A wrong plain password must fail with an SQLException whose message mentions the password.
    Exception e = assertThrows(SQLException.class, () -> run(
      new CtohDriver(), conf("EMP", "wrong", "oracle.hadoop.ctoh.connection.password", "lion")));
    assertTrue(e.getMessage().contains("password"));

    Job job = Job.getInstance(conf("EMP", "secure"));
    try (SecureOutput secureOutput = HadoopConnectionUtil.newSecureOutput(job)) {
      // The connection settings are read and cleared from the job configuration, then written
      // through the SecureOutput.
      secureOutput.write(
        HadoopConnectionUtil.readAndClearHadoopConnectionConfig(job.getConfiguration()));
      ByteArrayOutputStream jobXml = new ByteArrayOutputStream();
      job.getConfiguration().writeXml(jobXml);
      // The serialized configuration must then hold neither the password nor the JDBC URL key.
      assertFalse(jobXml.toString("UTF-8").contains("tiger"));
      assertFalse(jobXml.toString("UTF-8").contains("oracle.hadoop.ctoh.jdbc.url"));
      // Both connections must still open, on the PUBLIC schema, after the configuration has lost
      // those settings.
      try (Connection client = ConnectionUtil.getClientConnection(job);
           Connection cluster = ConnectionUtil.getClusterConnection(job)) {
        assertEquals("PUBLIC", client.getSchema());
        assertEquals("PUBLIC", cluster.getSchema());
      }
    }
  }
}
