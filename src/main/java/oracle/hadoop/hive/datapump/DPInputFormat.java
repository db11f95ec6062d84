package oracle.hadoop.hive.datapump;

import java.io.DataInputStream;
import java.io.IOException;

import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.lib.DataPumpMetadataReader;
import oracle.hadoop.loader.lib.input.DataPumpToTableRowInputFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Oracle DataPump (DP) Hive input format.
 *
 */
public class DPInputFormat extends FileInputFormat<NullWritable, DPRowWritable> {
  /**
   * Get the input splits for the DataPump input files of the job.
   *
   * @param job
   *          The job configuration.
   * @param numSplits
   *          The suggested number of splits.
   * @return the input splits computed by {@link DataPumpToTableRowInputFormat}.
   */
  @Override
  public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
    DataPumpToTableRowInputFormat dp2trif = new DataPumpToTableRowInputFormat();
    return dp2trif.getSplits(job, numSplits);
  }

  @Override
  public RecordReader<NullWritable, DPRowWritable> getRecordReader(InputSplit split, JobConf job,
                                                                   Reporter reporter) throws IOException {

    return new DPRecordReader(job, split, reporter);

  }

  public static class DPRecordReader implements RecordReader<NullWritable, DPRowWritable> {

    private static final String CLASS_NAME = DPRecordReader.class.getName();
    public static final Log LOG = LogFactory.getLog(CLASS_NAME);

    private DataPumpToTableRowInputFormat.TableRowRecordReader tableRowReader;
    private TableRow tableRow;

    public DPRecordReader(JobConf job, InputSplit split, Reporter reporter) throws IOException {

      int[] ids = job.getInts("hive.io.file.readcolumn.ids");
      if (job.getBoolean("hive.io.file.read.all.columns", true) || ids.length == 0) {
        tableRowReader = new DataPumpToTableRowInputFormat.TableRowRecordReader(job, split, reporter);
      } else {
        tableRowReader = new DataPumpToTableRowInputFormat.TableRowRecordReader(job, split, reporter, ids);
      }

      // one instance of row is created which is re-used for each row
      tableRow = tableRowReader.createValue();

    }

    @Override
    public void close() throws IOException {
      tableRowReader.close();
    }

    @Override
    public boolean next(NullWritable key,
                        DPRowWritable value) throws IOException {
      // the same tableRow instance is reused for every row
      boolean hasNext = tableRowReader.next(key, tableRow);
      if (hasNext) {
        value.setTableRow(tableRow);
      }
      return hasNext;
    }

    @Override
    public NullWritable createKey() {
      return NullWritable.get();
    }

    @Override
    public DPRowWritable createValue() {
      return new DPRowWritable();
    }

    @Override
    public long getPos() throws IOException {
      return tableRowReader.getPos();
    }

    @Override
    public float getProgress() throws IOException {
      return tableRowReader.getProgress();
    }
  }

  /*
   * Reads the table metadata of every input file and checks that all files carry the same
   * metadata. On a mismatch msg[0] receives the reason and null is returned.
   */
  public byte[] getRawMetadataFromInputFiles(JobConf jobConf, String[] msg) throws IOException {
    DataPumpMetadataReader masterCopyReader = null;
    Path masterCopyPath = null;

    for (FileStatus fStat : listStatus(jobConf)) {
      Path p = fStat.getPath();
      FileSystem fs = p.getFileSystem(jobConf);
      DataPumpMetadataReader reader;
      try (DataInputStream is = fs.open(p)) {
        reader = new DataPumpMetadataReader(is);
      }
      if (null == masterCopyReader) {
        masterCopyReader = reader;
        masterCopyPath = p;
      } else {
        if (!masterCopyReader.equals(reader, false)) {
          msg[0] = "The metadata in file " + masterCopyPath + " is different than the metadata in file " + p;
          return null;
        }
      }
    }
    if (null == masterCopyReader) {
      throw new IOException("No files were found");
    } else {
      return masterCopyReader.getTableMetadataSharedBytes();

    }


  }
}
