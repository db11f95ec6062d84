/*
 * Exports a database table into Hadoop as a map-only MapReduce job whose output format writes
 * datapump files. run checks the home setting, merges bundled defaults into the configuration,
 * writes the connection settings to a secure output, resolves schema, table and columns over a
 * client connection, then submits the job and polls it. After the job, counters give the row count
 * and payload size, a job report is written, and datapump files are moved to a destination
 * directory when one is configured. The outcome is returned as an exit code and kept in atomic
 * fields that public getters expose.
 */
package oracle.hadoop.ctoh;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureOutput;
import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.utils.HadoopUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Launched through ToolRunner from main, so getConf returns a configuration that already holds the
 * generic Hadoop options.
 */
public class CtohDriver extends Configured implements Tool {
  private static final Log LOG = LogFactory.getLog(CtohDriver.class);

  /**
   * Read only when the configuration has no home value; see checkHomeProperty.
   */
  public static final String CTOH_HOME_ENV = "CP2HADOOP_HOME";  // env variable
  public static final int EXIT_SUCCESS                = 0;      // success
  public static final int EXIT_JOB_FAILURE            = 1;      // M/R job failed
  public static final int EXIT_DP_TRANSFER_FAILURE    = 2;      // Mv command failed
  /**
   * Produced only by main, when anything is thrown; run never returns this code.
   */
  public static final int EXIT_UNCAUGHT_EXCEPTION     = 3;
  /**
   * Returned only after both the job and the datapump move succeeded, because run checks job
   * status, then the move, then the report, and returns on the first failure.
   */
  public static final int EXIT_JOB_REPORT_FAILURE     = 4;      // job report failed

  /**
   * Splits the user table name into a schema part (index 0, may be null) and a table part (index
   * 1), normalizes them and stores both in conf. With no schema part, the connection's current
   * schema is used. It fails when the name cannot be parsed or the table is not found, so the
   * column checks that follow always run against an existing table.
   */
  private void setSchemaAndTable(Configuration conf, Connection conn)
    throws SQLException {
    String tableName = ConfProperty.getUserTableName(conf);
    String[] distinctNames;
    try {
      distinctNames = DBUtils.splitTableName(tableName);
    } catch (ParseException e) {
      // Wraps the parse error so callers deal with a single SQLException type.
      throw new SQLException("Failed to parse " + tableName, e);
    }
    String normalizedTableName = DBUtils.normalizeSQLName(distinctNames[1]);
    ConfProperty.setTableName(conf, normalizedTableName);

    String normalizedSchemaName = null;
    if (distinctNames[0] != null) {
      normalizedSchemaName = DBUtils.normalizeSQLName(distinctNames[0]);
    } else {
      // The connection's schema is stored as returned, without normalization.
      normalizedSchemaName = conn.getSchema();
    }
    ConfProperty.setSchema(conf, normalizedSchemaName);

    if (!DBUtils.checkTableName(conn, normalizedSchemaName, normalizedTableName)) {
      throw new SQLException("Table " + tableName + " was not found.");
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("Schema: " + normalizedSchemaName + " Table: " + normalizedTableName);
    }
  }

  /**
   * Returns true when any string appears more than once. Scanning continues past the first hit, so
   * each repeat is logged: [A, B, A, A] logs A twice and returns true. Matching is exact and case
   * sensitive; null or fewer than two entries give false.
   */
  private boolean containsDuplicates(List<String> list) {
    if (list == null || list.size() < 2) {
      return false;
    }

    boolean returnValue = false;
    // Sized at twice the list length so the set does not need to grow while it fills.
    Set<String> set = new HashSet<String>(list.size()*2);
    for (String str : list) {
      if (set.contains(str)) {
        if (LOG.isErrorEnabled()) {
          LOG.error(str + " is repeated");
        }
        returnValue = true;
      }
      set.add(str);
    }
    return returnValue;
  }

  /**
   * Reconciles the user column list with the mapped column list. If neither is given, every table
   * column comes from metadata. A map without columns is rejected. Columns alone must be unique
   * and exist in the table. With both, the lengths must match and neither list may repeat a name;
   * for example [A, B] with [X] fails on length. Mapped names are not checked against the table.
   * Must run after setSchemaAndTable, whose stored schema and table it reads.
   */
  private void checkAndSetColumns(Configuration conf, Connection conn) throws SQLException {
    ArrayList<String> columns    = ConfProperty.getUserColumns(conf);
    ArrayList<String> newColumns = ConfProperty.getUserMappedColumns(conf);
    String tableName = ConfProperty.getTableName(conf);
    String schemaName = ConfProperty.getSchema(conf);

    if (columns == null && newColumns == null) {
      // If no column names were specified, get column names using the table
      // metadata.
      columns = DatabaseUtil.getTableColumns(conn, schemaName, tableName);
      // A table with no columns has nothing to export, so the run stops before any job is
      // submitted.
      if ((columns == null) || (columns.size() == 0)) {
        throw new SQLException("No Column in table " + schemaName + "." + tableName);
      }

      ConfProperty.setColumns(conf, columns);

    } else if (columns == null && newColumns != null) {
      String errMessage = ConfProperty.USER_COLUMNS.toString()+
        " must be specified as "+ConfProperty.USER_COLUMNS_MAP.toString()+" is specified";
      if (LOG.isErrorEnabled()) {
        LOG.error(errMessage);
      }
      throw new IllegalArgumentException(errMessage);
    } else if (columns != null && newColumns == null ) {
      if (containsDuplicates(columns)) {
        String errMessage = ConfProperty.COLUMNS.toString()+ " has duplicate column names";
        if (LOG.isErrorEnabled()) {
          LOG.error(errMessage);
        }
        throw new IllegalArgumentException(errMessage);
      }

      // Only the source column names are validated against the table here.
      if (!DBUtils.checkTableColumns(conn, schemaName, tableName, columns)) {
        throw new SQLException("Invalid column names specified in configuration parameter "
                               +ConfProperty.COLUMNS.toString());
      }
      ConfProperty.setColumns(conf, columns);
    } else if (columns != null && newColumns != null &&
               columns.size() != newColumns.size()) {

      String errMessage = ConfProperty.COLUMNS.toString()+ " and "+
                          ConfProperty.COLUMNS_MAP.toString()+
                          " must have an equal number of columns";
      if (LOG.isErrorEnabled()) {
        LOG.error(errMessage);
      }
      throw new IllegalArgumentException(errMessage);
    } else if (columns != null && newColumns != null &&
               columns.size() == newColumns.size()) {
      if (containsDuplicates(columns)) {
        String errMessage = ConfProperty.COLUMNS.toString()+ " has duplicate column names";

        if (LOG.isErrorEnabled()) {
          LOG.error(errMessage);
        }
        throw new IllegalArgumentException(errMessage);
      }

      if (containsDuplicates(newColumns)) {
        String errMessage = ConfProperty.COLUMNS_MAP.toString()+ " has duplicate column names";
        if (LOG.isErrorEnabled()) {
          LOG.error(errMessage);
        }
        throw new IllegalArgumentException(errMessage);
      }

      if (!DBUtils.checkTableColumns(conn, schemaName, tableName, columns)) {
        throw new SQLException("Invalid column names specified in configuration parameter " +
                               ConfProperty.COLUMNS.toString());
      }
      ConfProperty.setColumns(conf, columns);
      ConfProperty.setMappedColumns(conf, newColumns);
    }
  }

  /**
   * A single client connection serves both steps and is closed by try-with-resources even if a
   * step throws; the order matters because column checks read the schema and table stored by the
   * first call.
   */
  private void getAndNormalizeProperties(final Job job) throws Exception {
    try (Connection conn = ConnectionUtil.getClientConnection(job)) {
      setSchemaAndTable(job.getConfiguration(), conn);
      checkAndSetColumns(job.getConfiguration(), conn);
    }
  }

  /**
   * Run the Oracle DB Export to HDFS job synchronously
   */
  public int run(String[] args) throws Exception {
    int jobStatus;
    boolean dpFileMvStatus = false;
    boolean jobReportStatus = false;

    // CP2HADOOP_HOME environment variable should be set
    // config -files and -conf should be read
    Configuration conf = getConf();
    // conf should also contain -D and arguments related to Hadoop.
    checkHomeProperty(conf);
    // Defaults are merged before checkConfProperties so the checks see them, and setIfUnset means
    // explicit user settings win.
    addCtohDefaultsToConf(conf);
    ConfProperty.checkConfProperties(conf);

    // From here on, settings are read and written through job.getConfiguration(), not conf.
    final Job job = Job.getInstance(conf);
    // The Hadoop connection config is read from the job configuration and cleared from it, then
    // written to the secure output. runJob runs inside this block, so the output is closed only
    // after the job finishes or throws.
    try (SecureOutput secureOutput = HadoopConnectionUtil.newSecureOutput(job)) {
      secureOutput.write(
        HadoopConnectionUtil.readAndClearHadoopConnectionConfig(job.getConfiguration()));
      getAndNormalizeProperties(job);
      jobStatus = (runJob(job) ? EXIT_SUCCESS : EXIT_JOB_FAILURE);
    }
    // Counters are read even when the job failed, so the rows it processed can be reported as
    // failed rows.
    long loadedRowCount  = CtohReportUtil.getRowCountCounterValue(job);
    long payloadSize     = CtohReportUtil.getPayloadCounter(job);
    setPayloadSize(payloadSize);
    // A report is attempted whatever the job status, but its result affects the exit code only
    // when the job and the file move both succeeded.
    jobReportStatus = CtohReportUtil.writeJobReport(job);

    // Example: a job that fails after 500 rows leaves failed=500, loaded=0 and returns 1.
    if (EXIT_SUCCESS != jobStatus) {
      setFailedRowCount(loadedRowCount);
      setLoadedRowCount(0);
      return EXIT_JOB_FAILURE;
    }

    try {
      // An IOException from the move is logged and handled as a false result, so run returns
      // EXIT_DP_TRANSFER_FAILURE instead of throwing.
      dpFileMvStatus = moveDatapumpFiles(job);
    } catch (IOException e) {
      LOG.error("Failed to move the datapump files: " + e.getMessage(), e);
    }
    if (!dpFileMvStatus) {
      // mv files failed.
      setFailedRowCount(loadedRowCount);
      setLoadedRowCount(0);
      return EXIT_DP_TRANSFER_FAILURE;
    }

    // check that the job report was written
    if (!jobReportStatus) {
      // failed rows do not matter if the job report failed.
      setFailedRowCount(0);
      setLoadedRowCount(loadedRowCount);
      // The data is in place, so its rows count as loaded even though the report is missing.
      return EXIT_JOB_REPORT_FAILURE;
    }

    setFailedRowCount(0);
    setLoadedRowCount(loadedRowCount);
    return EXIT_SUCCESS;
  }

  /**
   * Run the this as Hadoop job. Block until the job
   * completes.
   */
  public boolean runJob(Job job) throws Exception {
    // Lets Hadoop ship the jar containing this class to the task nodes.
    job.setJarByClass(CtohDriver.class);

    // Cache and add libjars to distributed cache
    DistributedCacheUtil.uploadCTOHJarsToCache(job);

    job.setInputFormatClass(OjdbcInputFormat.class);
    job.setMapOutputKeyClass(NullWritable.class);
    job.setMapOutputValueClass(TableRowValue.class);
    job.setMapperClass(CtohMapper.class);

    // With zero reducers, mapper output goes straight to DataPumpOutputFormat, which is why only
    // map progress is polled below.
    job.setNumReduceTasks(0);
    job.setOutputFormatClass(DataPumpOutputFormat.class);
    // turn off speculative execution
    job.setSpeculativeExecution(false);

    // submit does not block; the loop below waits for completion.
    job.submit();

    // Progress is not reported while the job is in PREP, so percentDone stays -1 until it leaves
    // that state.
    boolean checkJobInStatePREP = true;

    // Poll progress until done, and return results
    int previousProgress = -1;
    while (!job.isComplete()) {
      Thread.sleep(1000);
      if (checkJobInStatePREP) {
        try {
          // continue skips the progress update for this poll.
          if (job.getStatus().getState() == JobStatus.State.PREP) {
            continue;
          }
          // Once the job has left PREP, the state is not queried again.
          checkJobInStatePREP = false;
        } catch (java.lang.NoSuchMethodError e) {
          // This may be due to a version mismatch between build and run
          // time class-paths
          checkJobInStatePREP = false;
        }
      }
      // Example: a map progress of 0.456 gives 45.
      int thisProgress = (int)(job.mapProgress()*100f);
      // Logs and publishes only when the whole-number percentage changes.
      if (thisProgress != previousProgress) {
        setPercentDone(thisProgress);
        if (LOG.isInfoEnabled()) {
          LOG.info("Progress: " + thisProgress + "%");
        }
      }
      previousProgress = thisProgress;
    }
    // The job is already complete here, so this returns at once with whether it succeeded.
    return job.waitForCompletion(true);
  }

  /**
   * Move the datapump output files from job output directory to
   * the destination directory.
   *
   * @param job the completed job
   * @return true when the datapump files are in place
   * @throws IOException if the files cannot be transferred
   */
  boolean moveDatapumpFiles(Job job)
         throws IOException {
         Configuration conf = job.getConfiguration();
         String dpOutDirName = ConfProperty.getDatapumpOutputDir(conf);
         Path jobOutDirPath  = FileOutputFormat.getOutputPath(job);

         // When there is no Datapump files move, return true
         if (null == dpOutDirName) {
            if (LOG.isInfoEnabled()) {
               LOG.info("Datapump files are present in output directory: " +
                        jobOutDirPath.getName());
            }
            // Without a destination directory the files stay in the job output directory and count
            // as in place.
            return true;
         }

         Path dpOutDirPath      = new Path(dpOutDirName);
         FileSystem dpOutFS     = dpOutDirPath.getFileSystem(conf);
         // Create directory if doesn't already exist.
         if (dpOutFS.exists(dpOutDirPath)) {
             // A destination path that exists as a file is an error; it is never replaced.
             if (!dpOutFS.getFileStatus(dpOutDirPath).isDirectory()) {
                 throw new IOException(dpOutDirName + " is not a directory");
             }

             if (LOG.isInfoEnabled()) {
                 LOG.info("Transferring datapump files into an existing directory "
                 + dpOutDirName);
             }
         } else {
           // Failure to create the directory surfaces in run as EXIT_DP_TRANSFER_FAILURE.
           if (!dpOutFS.mkdirs(dpOutDirPath)) {
             throw new IOException("Failed to create directory " + dpOutDirName);
           }
           if (LOG.isInfoEnabled()) {
             LOG.info("Created Datapump Output Directory " + dpOutDirName);
           }
         }

         FileSystem jobOutFS = jobOutDirPath.getFileSystem(conf);
         final StringBuilder patternBuilder = new StringBuilder();
         patternBuilder.append(ConfProperty.getDatapumpBasename(conf));
         patternBuilder.append("*");
         patternBuilder.append(ConfProperty.getExtension(conf));
         // Matches the basename, any text, then the extension; for basename "exp" and extension
         // ".dmp" the glob is "exp*.dmp".
         String dpFilePattern = patternBuilder.toString();

         if (LOG.isInfoEnabled()) {
           LOG.info("Pattern for transferring files " + dpFilePattern);
         }

         // The glob is resolved inside the job output directory.
         Path pathPattern                = new Path(jobOutDirPath, dpFilePattern);
         FileStatus[] jobOutDPFileStatus = jobOutFS.globStatus(pathPattern);

         if (LOG.isInfoEnabled()) {
           LOG.info("Number of files to transfer: " + jobOutDPFileStatus.length);
         }

        // Fail if the pattern matches a directory or a destination file already exists
        for (FileStatus srcDPFileStatus : jobOutDPFileStatus) {
          // Every match is validated before any file moves, so a directory match or a name clash
          // leaves all files in the job output directory.
          if (srcDPFileStatus.isDirectory()) {
            throw new IOException("Error: Regex Pattern ( "
                                  + dpFilePattern
                                  + " ) returned  directory "
                                  + jobOutDirPath.getName());
          }

          String srcDPFileName = srcDPFileStatus.getPath().getName();
          Path dstDPFilePath   = new Path(dpOutDirPath, srcDPFileName);
          // Existing destination files are never overwritten.
          if (dpOutFS.exists(dstDPFilePath)) {
            throw new IOException(srcDPFileName + " already exists in " + dpOutDirName);
          }
        }

        // Chooses between a rename and a copy, decided once for all files.
        boolean jobDPSameFileSystem = jobOutFS.equals(dpOutFS);

        for (FileStatus srcDPFileStatus : jobOutDPFileStatus) {
          Path srcDPFilePath  = srcDPFileStatus.getPath();
          String srcDPFileName = srcDPFilePath.getName();
          Path dstPath         = new Path(dpOutDirPath, srcDPFileName);

          // On one file system the file is renamed; otherwise FileUtil.copy is called with
          // deleteSource true and overwrite false, copying and then deleting the source. A failure
          // midway leaves the earlier files already moved.
          if (jobDPSameFileSystem) {
            // move the file if source and sink are on the same file system.
            if (!jobOutFS.rename(srcDPFilePath, dstPath)) {
              throw new IOException("Failed to move " + srcDPFileName + " to " + dpOutDirName);
            }
          } else {
            // If on different file systems, copy and delete the source
            FileUtil.copy(jobOutFS,
                          srcDPFilePath,
                          dpOutFS,
                          dstPath,
                          true,
                          false,
                          conf);
          }

          if (LOG.isInfoEnabled()) {
              LOG.info("Moved File " + srcDPFileName);
          }
        }

    return true;
  }

  /* Add ctoh-conf.xml to the hadoop configuration resources.
   *
   * <p>Hadoop Configuration takes precedence over any resources
   * added with setDefaultResource().
   * Therefore, we will iterate ctoh-conf.xml resource and only
   * set values that are not already known to the configuration.
   *
   */
  private void addCtohDefaultsToConf(Configuration conf) {
    // false skips Hadoop's default resources, so the loop below sees only entries from
    // ctoh-conf.xml.
    Configuration ctohDefaults = new Configuration(false);
    // ensure ctoh-conf.xml is readable given our class loader
    URL confResource = CtohDriver.class.getResource("ctoh-conf.xml");
    if (LOG.isInfoEnabled()) {
      LOG.info("ctoh-conf resource: " + confResource);
    }
    ctohDefaults.addResource(confResource);

    // merge default values into the hadoop configuration.
    for (Iterator<Map.Entry<String, String>> i = ctohDefaults.iterator(); i.hasNext();) {
        Map.Entry<String, String> kv = i.next();
        // A key the user already set keeps its value; only missing keys take the bundled default.
        conf.setIfUnset(kv.getKey(), kv.getValue());
    }
  }

  /**
   * Checks whether the home is set in conf or in CTOH_HOME_ENV.
   */
  private static void checkHomeProperty(final Configuration conf) {
    String ctohHome = ConfProperty.getHome(conf);
    // The environment variable is consulted only when the configured value is empty; a
    // whitespace-only environment value is rejected.
    if (ctohHome.isEmpty()) {
      ctohHome = System.getenv(CTOH_HOME_ENV);
      if (ctohHome == null || ctohHome.trim().isEmpty()) {
        String errMessage = "Neither " + CTOH_HOME_ENV + " specified," +
                            " nor " + ConfProperty.HOME + " specified in conf";
        if (LOG.isErrorEnabled()) {
            LOG.error(errMessage);
        }
        throw new IllegalArgumentException(errMessage);
      }
      // The environment value is written into conf so later code can read the home from the
      // configuration.
      ConfProperty.setHome(conf, ctohHome);
    }
  }

  // ------- Mechanisms to report progress, rows loaded back to console. ---
  private final AtomicInteger percentDone = new AtomicInteger(-1);
  /** The percentage of the mapper tasks complete */
  public int getPercentDone() {
    return percentDone.get();
  }

  private void setPercentDone(int progress) throws IOException {
    percentDone.set(progress);
  }

  /**
   * -1 until run reads the payload counter after the job.
   */
  private final AtomicLong payloadSize = new AtomicLong(-1);

  public long getPayloadSize() {
    return payloadSize.get();
  }

  private void setPayloadSize(long plsize) throws IOException {
    payloadSize.set(plsize);
  }

  /**
   * -1 until run finishes the job; every return path after the job sets it, and it is 0 whenever a
   * failure code is returned for the job or the move.
   */
  private final AtomicLong loadedRowCount = new AtomicLong(-1);

  public long getLoadedRowCount() {
    return loadedRowCount.get();
  }

  private void setLoadedRowCount(long rowCount) throws IOException {
    loadedRowCount.set(rowCount);
  }

  /**
   * -1 until run finishes the job; it holds the counted rows only when the job or the move failed,
   * and 0 otherwise.
   */
  private final AtomicLong failedRowCount = new AtomicLong(-1);

  public long getFailedRowCount() {
    return failedRowCount.get();
  }

  private void setFailedRowCount(long failedRow) {
    failedRowCount.set(failedRow);
  }

  /**
   * Utility class for uploading the libjars
   * to distributed cache and updating the Hadoop
   * configuration for distributed path.
   */
  private static class DistributedCacheUtil {
    /** The CTOH binary subdirectory */
    private static final String CTOH_BINARY_CACHE_SUBDIR_PREFIX = "lib";

    /**
     * Get the CTOH cache path from configuration
     */
    private static Path getCTOHCachePath(Configuration conf) {
      // Root of the cache, taken from the CACHE_PATH setting.
      return new Path(conf.get(ConfProperty.CACHE_PATH.toString()));
    }

    private static Path getBinaryCachePath(Configuration conf)
    throws IOException {
      // The binary cache directory is resolved by HadoopUtils from the CACHE_BINARY_DIR setting,
      // the cache root and the "lib" prefix.
      return HadoopUtils.getPreCacheSubdir(
        conf,
        ConfProperty.CACHE_BINARY_DIR.toString(),
        getCTOHCachePath(conf),
        CTOH_BINARY_CACHE_SUBDIR_PREFIX);
    }

    /**
     * Uploads the configured CTOH libjars to
     * the file system, and adds the files to the distributed class
     * path.
     */
    public static void uploadCTOHJarsToCache(Job job)
      throws IOException {
      Configuration conf = job.getConfiguration();
      // Uploads the configured libjars into the binary cache directory for the job.
      HadoopUtils.uploadLocalJarsToCache(
        job,
        getBinaryCachePath(conf),
        ConfProperty.getLibjars(conf));
    }
  }


  /**
   * Prints the banner, then exits with run's code; any Throwable, including errors thrown from
   * run, exits with EXIT_UNCAUGHT_EXCEPTION.
   */
  public static void main(String[] args) {
    try {
      System.out.println(Ctoh.getBanner(""));

      int rtn = ToolRunner.run(new CtohDriver(), args);
      System.exit(rtn);
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(EXIT_UNCAUGHT_EXCEPTION);
    }
  }
}
