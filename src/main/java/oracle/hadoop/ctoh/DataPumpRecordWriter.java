/*
 * RecordWriter that streams rows into a Data Pump file through an FSDataPumpWriter created lazily.
 * Two private constructors fix the variant: FS102 keeps a temporary file path, while FS122 has
 * none. The first call to write() builds the underlying writer from metadata carried by that first
 * row: the table, the DB context and the Data Pump metadata string. Rows flagged with a zero row
 * count are not written, but they still trigger that initialization. close() closes the underlying
 * writer with a progress callback, or closes only the bare stream if write() was never called.
 */
package oracle.hadoop.ctoh;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.lib.FS102DataPumpWriter;
import oracle.hadoop.loader.lib.FS122DataPumpWriter;
import oracle.hadoop.loader.lib.FSDataPumpWriter;
import oracle.hadoop.loader.lib.GranuleMaker;
import oracle.hadoop.loader.lib.MaxSizeGranuleMaker;
import oracle.sql.CharacterSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * RecordWriter to write datapump file
 */
class DataPumpRecordWriter extends RecordWriter<NullWritable, TableRowValue> {
  private static final Log LOG = LogFactory.getLog(DataPumpRecordWriter.class);

  /**
   * Stays null until the first write; close() uses that null to tell whether any row ever arrived.
   */
  private FSDataPumpWriter fsdp;

  private final DataOutputStream outStream;
  private final Configuration conf;
  private final ConfProperty.DataPumpType dpType;
  private final Path tmpFile;
  /**
   * Counts only rows handed to fsdp; values flagged with a zero row count are not included.
   */
  private int rowCount = 0;

  private DataPumpRecordWriter(Configuration conf,
                               DataOutputStream outStream, Path tmpFile) {
    this.outStream = outStream;
    this.conf = conf;
    this.tmpFile = tmpFile;
    this.dpType = ConfProperty.DataPumpType.FS102;
  }

  private DataPumpRecordWriter(Configuration conf, DataOutputStream outStream) {
    this.outStream = outStream;
    this.conf = conf;
    this.dpType = ConfProperty.DataPumpType.FS122;
    this.tmpFile = null;
  }

  /**
   *
   * @param conf Configuration
   * @param out Output stream to create the recordWriter
   * @param tmpFile Temporary file to be used for intermediate output store
   * @return DataPumpRecordWriter
   */
  public static DataPumpRecordWriter
           getFS102DataPumpRecordWriter(Configuration conf,
                                        DataOutputStream out, Path tmpFile) {
    return new DataPumpRecordWriter(conf, out, tmpFile);
  }

  /**
   *
   * @param conf Configuration
   * @param out Output stream to create the recordWriter
   * @return DataPumpRecordWriter
   */
  public static DataPumpRecordWriter
             getFS122DataPumpRecordWriter(Configuration conf,
                                          DataOutputStream out) {
    return new DataPumpRecordWriter(conf, out);
  }

  /**
   * Initialize Datapump Writer with specific datapump version
   */
  private void initializeDataPumpWriter(TableRowValue value) throws IOException {
    String metadataString = value.getDPMetadata();

    long granuleSize = ConfProperty.getGranuleSize(conf);
    // The configured granule size is the maximum given to MaxSizeGranuleMaker, which the writer
    // uses to split its output into granules.
    GranuleMaker maker = new MaxSizeGranuleMaker(granuleSize);

    String ctohShortBanner = Ctoh.getBannerHeader();

    DBContext dbContext = value.getDBContext();

    String dbVerString =
           dbContext.getDatabaseProperty(DBContext.DB_PROPERTY.DBVersion);
    boolean useFixedWidth = true;

    int charsetID = dbContext.getCharsetID(1, useFixedWidth);

    CharacterSet oracleCharacterset = CharacterSet.make(charsetID);

    String charsetString = dbContext.getCharsetName();

    // The calendar uses the JVM default time zone with a US locale, not the session timezone that
    // DatabaseUtil.getDBContext writes into the configuration.
    Calendar sessionCalendar =
      new GregorianCalendar(TimeZone.getDefault(), Locale.US);

    String portString = dbContext.getPortString();

    ITable iTable = value.getTable();

    if(LOG.isDebugEnabled()) {
      LOG.debug("Creating Datapump writer with following configuration");
      LOG.debug("Datapump Version: " + this.dpType.name());
      LOG.debug("CTOH Banner:-     " + ctohShortBanner);
      LOG.debug("DB Version:-      " + dbVerString);
      LOG.debug("Charset Name:-    " + charsetString);
      LOG.debug("Port-String:-     " + portString);
    }

    // Only FS102 receives the configuration and the temporary file; the else branch fires only for
    // a type neither constructor sets.
    if(dpType == ConfProperty.DataPumpType.FS102) {
      this.fsdp = new
        FS102DataPumpWriter(true, outStream, conf,
                            this.tmpFile, maker,
                            dbVerString, oracleCharacterset,
                            metadataString, sessionCalendar, charsetString,
                            portString, ctohShortBanner, iTable);
    }
    else if(dpType == ConfProperty.DataPumpType.FS122) {
      fsdp = new
        FS122DataPumpWriter(true, outStream, maker,
                            dbVerString, oracleCharacterset,
                            metadataString, sessionCalendar, charsetString,
                            portString, ctohShortBanner, iTable);
    }
    else {
      throw new IOException("InCompatible Datapump Type Specified " +
                            this.dpType.name());
    }
  }

  @Override
  public void write(NullWritable nw, TableRowValue value) throws IOException {
    // Initialization reads metadata from the first value only; later values' table and context are
    // not consulted.
    if(fsdp == null) {
      LOG.info("Initialize DataPump Writer");
      initializeDataPumpWriter(value);
    }

    // Initialization above runs before this check, so a task that only sees a zero-row-count value
    // still closes through fsdp rather than the bare-stream path.
    if(value.isZeroRowCount()) {
      return;
    }

    ++rowCount;
    fsdp.write(value.getColumnStorage());
  }

  @Override
  public void close(final TaskAttemptContext context)
             throws IOException, InterruptedException {

    if(LOG.isInfoEnabled()) {
      LOG.info("Number of Rows Written: " + rowCount);
    }

    // True makes fsdp close outStream as well, so the stream from DataPumpOutputFormat is not
    // closed separately.
    boolean closeOutputStream = true;

    // If write() was never called, nothing is written, and outStream is only closed.
    if(fsdp == null) {
      LOG.info("Called close() before write()");
      outStream.close();
    }
    else {
      LOG.info("Close Record Writer");
      // The close step can take long, so the callback lets fsdp report progress while it runs.
      fsdp.close(closeOutputStream, new Runnable() {
        @Override
        public void run() {
          // calls an internal progress() on the task
          // to keep it alive
          context.progress();
        }
      });
    }
  }
}
