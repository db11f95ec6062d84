/*
 * Exports EMP once in each dump format, then starts an embedded Hive with a local Derby metastore
 * and reads the dumps as external tables through DPSerDe and DPInputFormat. exportAndStartHive
 * runs first: it sets system properties before the first HiveConf is made, starts a session, and
 * keeps one driver that query and createTable share. The tests check the values Hive returns for
 * every column, how DPInputFormat takes the shared metadata and handles mixed or missing dump
 * files, and the errors for an unsupported column type and for serialize.
 */
package oracle.hadoop.hive.datapump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.ctoh.ExportRun;
import oracle.hadoop.loader.lib.DataPumpMetadataReader;
import oracle.hadoop.loader.lib.FS122DataPumpWriter;
import oracle.hadoop.loader.lib.MaxSizeGranuleMaker;
import oracle.sql.CharacterSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.DriverFactory;
import org.apache.hadoop.hive.ql.IDriver;
import org.apache.hadoop.hive.ql.processors.CommandProcessorException;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.junit.BeforeClass;
import org.junit.Test;

/** Hive, embedded, reads the export's dump files through DPSerDe and DPInputFormat. */
public class DPSerDeTest {
  private static IDriver hive;
  private static File fs102;
  private static File fs122;

  @BeforeClass
  public static void exportAndStartHive() throws Exception {
    ExportRun.createExampleTables();
    // With up to three splits, each folder can hold several dump files, whose metadata must agree.
    fs102 = ExportRun.export("EMP", "hive102", "oracle.hadoop.ctoh.maxSplits", "3");
    fs122 = ExportRun.export("EMP", "hive122", "oracle.hadoop.ctoh.maxSplits", "3",
                             "oracle.hadoop.ctoh.datapumpType", "FS122");
    // All metastore, warehouse and scratch state goes under WORK/hive.
    String dir = new File(ExportRun.WORK, "hive").getPath();
    // as system properties, so that every HiveConf that Hive makes sees them
    System.setProperty("javax.jdo.option.ConnectionURL",
                       "jdbc:derby:;databaseName=" + dir + "/metastore_db;create=true");
    System.setProperty("derby.stream.error.file", dir + "/derby.log");
    System.setProperty("hive.metastore.schema.verification", "false");
    System.setProperty("datanucleus.schema.autoCreateAll", "true");
    System.setProperty("hive.metastore.try.direct.sql", "false");
    System.setProperty("hive.execution.engine", "mr");
    for (String name : new String[] {"hive.metastore.warehouse.dir", "hive.exec.scratchdir",
                                     "hive.exec.local.scratchdir", "hive.downloaded.resources.dir",
                                     "hive.querylog.location", "hive.query.results.cache.directory",
                                     "hadoop.tmp.dir"}) {
      // Each folder setting gets a subfolder named after its property, such as
      // WORK/hive/hive.exec.scratchdir.
      System.setProperty(name, dir + "/" + name);
    }
    // Created only after the properties are set, so it picks them all up.
    HiveConf conf = new HiveConf();
    SessionState.start(conf);
    hive = DriverFactory.newDriver(conf);
  }

  private static List<String> query(String sql) throws Exception {
    // A failing statement throws CommandProcessorException; for statements without results,
    // getResults leaves the list empty.
    hive.run(sql);
    List<String> rows = new ArrayList<String>();
    hive.getResults(rows);
    return rows;
  }

  private static void createTable(String name, File location) throws Exception {
    // Dropping first lets both formats and reruns reuse the same table name.
    query("DROP TABLE IF EXISTS " + name);
    query("CREATE EXTERNAL TABLE " + name
          + " ROW FORMAT SERDE 'oracle.hadoop.hive.datapump.DPSerDe'"
          + " STORED AS INPUTFORMAT 'oracle.hadoop.hive.datapump.DPInputFormat'"
          + " OUTPUTFORMAT 'org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat'"
          + " LOCATION '" + location.toURI() + "'");
  }

  @Test
  public void hiveReadsTheValuesOfTheTable() throws Exception {
    // Rows come back tab-separated in the selected order, with NULL for a null value. Binary
    // columns pass through hex(), so an empty binary shows as nothing between two tabs. The bonus
    // column prints eighteen decimals, so 12.5 appears as 12.500000000000000000.
    String[] expected = {
      "7369\tSMITH\tCLERK\tC1\t800.00\t12.500000000000000000\t100000000001\t1980-12-17 00:00:00"
      + "\t2024-01-02 03:04:05.123456\t0102\t1.5\t2.25\tfirst note\tCAFE\t1-2\t3 04:05:06.5",
      "7499\tALLEN\tSALESMAN\tS1\t1600.25\t-3.000000000000000000\t100000000002\t1981-02-20 00:00:00"
      + "\t2024-02-03 04:05:06.000001\tFF00\t-0.5\t1.0E100\tGrüße aus Köln\t00\t0-11\t0 00:00:01",
      "7521\tWARD\tSALESMAN\tS1\t1250.00\t0.000000000000000000\t100000000003\t1981-02-22 00:00:00"
      + "\t2024-03-04 05:06:07\tAB\t3.25\t-7.125\t日本語のメモ\t0102030405\t10-0\t10 23:59:59",
      "7654\tMARTIN\tSALESMAN\tS2\t1250.00\tNULL\tNULL\t1981-09-28 00:00:00\tNULL\tNULL\tNULL"
      + "\tNULL\tx\t\t2-6\tNULL",
      "7876\tNULL\tNULL\tC2\tNULL\t12.000000000000000000\t100000000011\tNULL"
      + "\t2024-11-12 13:14:15.4\t0708\t5.0\t5.0\tadams\t04\tNULL\tNULL",
    };
    for (File location : new File[] {fs102, fs122}) {
      createTable("emp_dump", location);
      // SELECT * must see all 14 rows spread over the several dump files.
      assertEquals(14, query("SELECT * FROM emp_dump").size());
      List<String> rows = query("SELECT empno, ename, job, grade, sal, bonus, big_id, hiredate,"
                                + " updated, hex(badge), rating, score, notes, hex(photo), tenure,"
                                + " shift FROM emp_dump");
      assertEquals(14, rows.size());
      // containsAll keeps the check independent of the order in which Hive returns the rows.
      assertTrue(rows.toString(), rows.containsAll(Arrays.asList(expected)));
      List<String> rich = query("SELECT ename FROM emp_dump WHERE sal >= 2500");
      rich.sort(null);
      // Hive applies the filter to the decoded sal values, and sorting removes any dependence on
      // row order.
      assertEquals(Arrays.asList("BLAKE", "FORD", "JONES", "KING", "ŠKODA"), rich);
    }

    try (Connection conn = ExportRun.connect(); Statement stmt = conn.createStatement()) {
      stmt.execute("DROP TABLE IF EXISTS COUNTS");
      stmt.execute("CREATE TABLE COUNTS(N BIGINT)");
      // The value exceeds the 32-bit int range, so it comes back whole only if it never passes
      // through an int.
      stmt.execute("INSERT INTO COUNTS VALUES (12345678901234)");
    }
    createTable("counts_dump", ExportRun.export("COUNTS", "hive-counts"));
    assertEquals(Arrays.asList("12345678901234"), query("SELECT n FROM counts_dump"));
  }

  @Test
  public void emptyLocationIsRefused() throws Exception {
    File empty = new File(ExportRun.WORK, "hive-empty");
    empty.mkdirs();
    CommandProcessorException e = assertThrows(CommandProcessorException.class,
                                               () -> createTable("empty_dump", empty));
    // A folder with no dump files must make CREATE TABLE fail.
    assertTrue(e.getMessage(), e.getMessage().contains("Empty location directory"));
  }

  @Test
  public void rawMetadataIsTheSameInEveryFile() throws Exception {
    JobConf job = new JobConf();
    FileInputFormat.setInputPaths(job, fs102.toURI().toString());
    // A one-element array serves as an out parameter for the refusal message.
    String[] msg = new String[1];
    byte[] metadata = new DPInputFormat().getRawMetadataFromInputFiles(job, msg);
    try (FileInputStream in = new FileInputStream(new File(fs122, "dppart-m-00000.dmp"))) {
      // The FS102 folder's shared metadata must match, byte for byte, the shared part read from an
      // FS122 file, so both formats write the same table metadata.
      assertArrayEquals(new DataPumpMetadataReader(in).getTableMetadataSharedBytes(), metadata);
    }

    File mixed = ExportRun.export("SALES", "mixed");
    // An EMP dump is added to a SALES export folder, so its metadata disagrees with the rest: the
    // method returns null and explains why in msg[0].
    Files.copy(new File(fs102, "dppart-m-00000.dmp").toPath(),
               new File(mixed, "emp.dmp").toPath(), StandardCopyOption.REPLACE_EXISTING);
    FileInputFormat.setInputPaths(job, mixed.toURI().toString());
    assertNull(new DPInputFormat().getRawMetadataFromInputFiles(job, msg));
    assertTrue(msg[0].startsWith("The metadata in file"));

    File none = new File(ExportRun.WORK, "no-dumps");
    none.mkdirs();
    FileInputFormat.setInputPaths(job, none.toURI().toString());
    // A folder with no dump files throws IOException instead of returning null.
    assertThrows(IOException.class, () -> new DPInputFormat().getRawMetadataFromInputFiles(job, msg));
  }

  @Test
  public void unsupportedTypeAndSerializeAreRefused() throws Exception {
    File dir = new File(ExportRun.WORK, "unsupported");
    dir.mkdirs();
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "t.dmp")))) {
      // A dump written by hand whose metadata declares a single column C with type code 8, closed
      // without any rows.
      new FS122DataPumpWriter(true, out, new MaxSizeGranuleMaker(1000), "1",
                              CharacterSet.make(CharacterSet.AL32UTF8_CHARSET),
                              "TABLE\tS\tT\nCOLUMN\t8\t0\t0\t0\t0\t1\tC\n",
                              Calendar.getInstance(), "AL32UTF8", "port", "banner", null)
        .close(false, () -> { });
    }
    Properties table = new Properties();
    table.setProperty("location", dir.toURI().toString());
    SerDeException e = assertThrows(SerDeException.class,
                                     () -> new DPSerDe().initialize(new Configuration(), table, null));
    assertTrue(e.getMessage().contains("Unsupported oracle column type 8"));
    // serialize throws SerDeException, even with null arguments.
    assertThrows(SerDeException.class, () -> new DPSerDe().serialize(null, null));
  }
}
