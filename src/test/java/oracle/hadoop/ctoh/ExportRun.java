/*
 * Sets up the example database and starts exports the way the tests need them. createExampleTables
 * deletes the work folder and runs example/tables.sql once per JVM, behind a synchronized flag, so
 * several test classes share one database. conf gives every run the same home, cache, jar,
 * connection and output settings, and run deletes the output folder before handing the
 * configuration to a CtohDriver. readRows reads the written dump files back through
 * DataPumpToTableRowInputFormat.
 */
package oracle.hadoop.ctoh;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.lib.input.DataPumpToTableRowInputFormat;
import oracle.jdbc.StandInDatabase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.h2.tools.RunScript;

/**
 * Test helper: the README's example tables in a stand-in database under target/test-work, and
 * export runs over them as the README's command starts them.
 */
public final class ExportRun {
  public static final File WORK = new File("target/test-work").getAbsoluteFile();
  /**
   * H2 in its Oracle compatibility mode, with the database file kept under WORK.
   */
  public static final String URL = "jdbc:h2:" + WORK + "/exampledb;MODE=Oracle";
  /**
   * Process-wide; it is read and set only inside the synchronized method.
   */
  private static boolean created = false;

  private ExportRun() {
  }

  public static synchronized void createExampleTables() throws Exception {
    if (!created) {
      // Wiping WORK removes outputs and the database from earlier runs, so the script starts on an
      // empty database. This must come before RunScript, because the database file lives under
      // WORK.
      FileUtil.fullyDelete(WORK);
      WORK.mkdirs();
      // The final false stops the script at its first failing statement.
      RunScript.execute(URL, "scott", "tiger", "example/tables.sql", StandardCharsets.UTF_8,
                        false);
      created = true;
    }
  }

  public static Connection connect() throws Exception {
    return StandInDatabase.open(URL, "scott", "tiger");
  }

  /** The settings of the README's export command for the table, then name=value pairs. */
  public static Configuration conf(String table, String out, String... settings) {
    Configuration conf = new Configuration();
    conf.set("oracle.hadoop.ctoh.home", WORK.getPath());
    conf.set("oracle.hadoop.ctoh.cachePath", new File(WORK, "cache").getPath());
    // The path of the jar or folder that holds H2's RunScript class, so libjars names a file that
    // really exists.
    conf.set("oracle.hadoop.ctoh.libjars",
             RunScript.class.getProtectionDomain().getCodeSource().getLocation().getPath());
    conf.set("oracle.hadoop.ctoh.jdbc.url", URL);
    conf.set("oracle.hadoop.ctoh.connection.username", "scott");
    conf.set("oracle.hadoop.ctoh.connection.password", "tiger");
    conf.set("oracle.hadoop.ctoh.table", table);
    conf.set("mapreduce.output.fileoutputformat.outputdir", out(out).getPath());
    conf.set("hadoop.tmp.dir", new File(WORK, "hadoop").getPath());
    conf.set("mapreduce.jobtracker.staging.root.dir", new File(WORK, "staging").getPath());
    // Settings come in name/value pairs that override the defaults above; an odd count throws
    // ArrayIndexOutOfBoundsException. A null value unsets the name, so
    // ("oracle.hadoop.ctoh.table", null) leaves no table.
    for (int i = 0; i < settings.length; i += 2) {
      if (settings[i + 1] == null) {
        conf.unset(settings[i]);
      } else {
        conf.set(settings[i], settings[i + 1]);
      }
    }
    return conf;
  }

  public static File out(String name) {
    return new File(WORK, name);
  }

  public static int run(CtohDriver driver, Configuration conf) throws Exception {
    // Deleting the output folder first keeps Hadoop's file output format from refusing a folder
    // that already exists.
    FileUtil.fullyDelete(new File(conf.get("mapreduce.output.fileoutputformat.outputdir")));
    driver.setConf(conf);
    // No arguments are passed, so every setting comes from conf.
    return driver.run(new String[0]);
  }

  /** Exports with the settings and checks that the run succeeded. */
  public static File export(String table, String out, String... settings) throws Exception {
    // Any exit other than success becomes an IOException, so a test fails right at the export.
    if (run(new CtohDriver(), conf(table, out, settings)) != CtohDriver.EXIT_SUCCESS) {
      throw new IOException("Export of " + table + " failed");
    }
    return out(out);
  }

  /** The column bytes of every row of the dump files in the folder. */
  public static List<byte[][]> readRows(File dir) throws IOException {
    JobConf job = new JobConf();
    FileInputFormat.setInputPaths(job, dir.toURI().toString());
    DataPumpToTableRowInputFormat format = new DataPumpToTableRowInputFormat();
    List<byte[][]> rows = new ArrayList<byte[][]>();
    // The split-count hint is 1, and each split's reader is drained in turn.
    for (InputSplit split : format.getSplits(job, 1)) {
      RecordReader<NullWritable, TableRow> reader = format.getRecordReader(split, job,
                                                                           Reporter.NULL);
      TableRow row = reader.createValue();
      while (reader.next(NullWritable.get(), row)) {
        // The same TableRow is passed to every next call, so the column array is cloned for each
        // row. The clone is shallow: the byte arrays inside it are shared, not copied.
        rows.add(row.getColumnStorage().clone());
      }
      reader.close();
    }
    return rows;
  }
}
