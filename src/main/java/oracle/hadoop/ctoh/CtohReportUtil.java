/*
 * Writes plain-text reports into a "_ctoh" subdirectory and keeps two job counters, one for rows
 * and one for payload. Each map task attempt writes a MapReport into its committer work path, so
 * the report is promoted along with the task's other output when the task commits. After the job,
 * writeJobReport(Job) reads the aggregated row counter and writes a JobReport under the job output
 * path. The counter getters only mean something after tasks have reported. Both report writers
 * create their file without overwrite, so an existing file makes create fail with IOException.
 */
package oracle.hadoop.ctoh;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

class CtohReportUtil {
  private static final Log LOG = LogFactory.getLog(CtohReportUtil.class);

  private CtohReportUtil() {}

  // Everything in this directory is ignored by FileInputFormat
  private static final Path CTOH_LOGS_REL_PATH = new Path("_ctoh");

  static void writeMapReport(Mapper.Context context, MapReport mapReport)
                      throws IOException {
    // The name comes from the task attempt ID, so each attempt gets its own report file, including
    // retried and speculative attempts.
    String logFilename = context.getTaskAttemptID().toString() + ".log";
    // The cast requires the job's committer to be a FileOutputCommitter; any other committer
    // raises ClassCastException here.
    FileOutputCommitter foc = (FileOutputCommitter) context.getOutputCommitter();
    Path workDir = foc.getWorkPath();
    Path logDir = new Path(workDir, CTOH_LOGS_REL_PATH);
    Path logFile = new Path(logDir, logFilename);
    if(LOG.isInfoEnabled()) {
      LOG.info("Path of Task-Attempt Report: " + logFile.toString());
    }
    FileSystem fs = logFile.getFileSystem(context.getConfiguration());
    // Overwrite is false, so create fails if the file already exists; try-with-resources still
    // closes the stream if writing throws.
    try(FSDataOutputStream logOutputStream = fs.create(logFile, false)) {
      mapReport.write(logOutputStream);
    }
  }

  /**
   * Immutable snapshot of one task's SQL text, bind values and the row and byte totals, rendered
   * as text by write.
   */
  static class MapReport {
      private final String sqlQuery;
      private final String[] bindings;
      private final long rowCount;
      private final long byteCount;

      MapReport(String sqlQuery, String[] bindings, long rowCount, long byteCount) {
        this.sqlQuery = sqlQuery;
        this.bindings = bindings;
        this.rowCount = rowCount;
        this.byteCount = byteCount;
      }

      void write(OutputStream outStream) {
        // Closing the PrintStream also closes the stream passed in, so the caller's later close
        // acts on an already closed stream.
        try(PrintStream ps = new PrintStream(outStream)) {
          ps.println(Ctoh.getBanner(""));
          ps.println("SQL Query: " + this.sqlQuery);
          ps.println();
          if(this.bindings != null) {
            ps.print("Bindings: [");
            // Values are joined with ", " between them; for example, bindings {"10","X"} print as
            // "Bindings: [10, X]", and an empty array prints "Bindings: []".
            for(int i = 0; i < this.bindings.length; ++i) {
              if(i != 0) {
                ps.print(", ");
              }
              ps.print(this.bindings[i]);
            }
            ps.println("]");
          }
          else {
            // This uses print, not println, so the println below ends this line and no blank line
            // follows, unlike the non-null branch.
            ps.print("Bindings: null");
          }
          ps.println();
          ps.println("RowCount: " + this.rowCount);
          ps.println();
          ps.println("ByteCount: " + this.byteCount);
        }
      }
  }

  /**
   * The increment and read methods share these group and counter names; a read only sees the
   * values added under exactly the same strings.
   */
  private static final String COUNTER_GROUPNAME = "oracle.hadoop.ctoh.";
  private static final String ROWCOUNT_COUNTER = "rowCountCounter";
  private static final String PAYLOAD_COUNTER = "payloadCounter";

  static void incrementRowCountCounter(Mapper.Context context, long num) {
    context.getCounter(COUNTER_GROUPNAME, ROWCOUNT_COUNTER).increment(num);
  }

  /**
   * Returns the total summed over all tasks, read from the job's counters; an IOException
   * propagates if the counters cannot be fetched.
   */
  static long getRowCountCounterValue(Job job) throws IOException {
    return job.getCounters()
              .findCounter(COUNTER_GROUPNAME, ROWCOUNT_COUNTER)
              .getValue();
  }

  static void incrementPayloadCounter(Mapper.Context context, long num) {
    context.getCounter(COUNTER_GROUPNAME, PAYLOAD_COUNTER).increment(num);
  }

  static long getPayloadCounter(Job job) throws IOException {
    return job.getCounters().findCounter(COUNTER_GROUPNAME, PAYLOAD_COUNTER).getValue();
  }

  /**
   * Writes to the job output path rather than a task work path, under the fixed name
   * jobReport.log, so a second report for the same output directory fails on create.
   */
  private static void writeJobReport(JobContext context, JobReport jobReport)
                               throws IOException {
    String logFilename = "jobReport.log";
    Path outputDir = FileOutputFormat.getOutputPath(context);
    Path logDir = new Path(outputDir, CTOH_LOGS_REL_PATH);
    Path logFile = new Path(logDir, logFilename);
    if(LOG.isInfoEnabled()) {
      LOG.info("Path of Job-Report: " + logFile.toString());
    }
    FileSystem fs = logFile.getFileSystem(context.getConfiguration());
    try(FSDataOutputStream logOutputStream = fs.create(logFile, false)) {
      jobReport.write(logOutputStream);
    }
  }

  /**
   * Every IOException, whether from reading counters or writing the file, is logged and turned
   * into a false return instead of being thrown.
   */
  static boolean writeJobReport(Job job) {
    long rowCount = 0L;

    try {
      rowCount = CtohReportUtil.getRowCountCounterValue(job);
    }
    catch(IOException ioe) {
      if(LOG.isErrorEnabled()) {
        LOG.error("Failed to get rowCount", ioe);
      }
      return false;
    }

    JobReport jobReport = new JobReport(rowCount);

    try {
      CtohReportUtil.writeJobReport(job, jobReport);
      return true;
    }
    catch(IOException ioe) {
      if(LOG.isErrorEnabled()) {
        LOG.error("Failed to write job-report", ioe);
      }
      return false;
    }
  }

  /**
   * Job-level report holding only the aggregated row count, printed beneath the banner.
   */
  static class JobReport {
    private long rowCount;

    JobReport(long rowCount) {
      this.rowCount = rowCount;
    }

    void write(OutputStream outStream) {
      try(PrintStream ps = new PrintStream(outStream)) {
        ps.println(Ctoh.getBanner(""));
        ps.println("RowCount: " + this.rowCount);
      }
    }
  }
}
