/*
 * Stand-in for the loader library's DataPumpToTableRowInputFormat, which is not available here:
 * reads the rows of dump files of this stand-in's format (see FSDataPumpWriter), one split a
 * file. With column ids, only those columns are read; the others are left NULL.
 */
package oracle.hadoop.loader.lib.input;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.lib.DPMetadata;
import oracle.hadoop.loader.lib.DataPumpMetadataReader;
import oracle.hadoop.loader.lib.FS102DataPumpWriter;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class DataPumpToTableRowInputFormat extends FileInputFormat<NullWritable, TableRow> {
  @Override
  protected boolean isSplitable(FileSystem fs, Path file) {
    return false;
  }

  @Override
  public RecordReader<NullWritable, TableRow> getRecordReader(InputSplit split, JobConf job,
                                                              Reporter reporter)
    throws IOException {
    return new TableRowRecordReader(job, split, reporter);
  }

  public static class TableRowRecordReader implements RecordReader<NullWritable, TableRow> {
    private final FSDataInputStream in;
    private final long length;
    private final int columnCount;
    private final boolean[] wanted;
    private final boolean fs102;
    private int granulesLeft;
    private int[] granuleRows;
    private int rowsLeft = 0;
    private boolean done = false;

    public TableRowRecordReader(JobConf job, InputSplit split, Reporter reporter)
      throws IOException {
      this(job, split, reporter, null);
    }

    public TableRowRecordReader(JobConf job, InputSplit split, Reporter reporter, int[] ids)
      throws IOException {
      Path path = ((FileSplit) split).getPath();
      FileSystem fs = path.getFileSystem(job);
      length = fs.getFileStatus(path).getLen();
      in = fs.open(path);
      DataPumpMetadataReader header = new DataPumpMetadataReader(in);
      columnCount = DPMetadata.createDPMetadata(
        new String(header.getTableMetadataSharedBytes(), StandardCharsets.UTF_8))
        .getColumns().size();
      wanted = new boolean[columnCount];
      for (int i = 0; i < columnCount; i++) {
        wanted[i] = ids == null;
      }
      if (ids != null) {
        for (int id : ids) {
          wanted[id] = true;
        }
      }
      fs102 = FS102DataPumpWriter.VERSION.equals(header.getVersion());
      if (fs102) {
        granulesLeft = in.readInt();
        granuleRows = new int[granulesLeft];
        for (int i = 0; i < granuleRows.length; i++) {
          granuleRows[i] = in.readInt();
          in.readLong();
        }
      }
    }

    @Override
    public boolean next(NullWritable key, TableRow value) throws IOException {
      while (rowsLeft == 0 && !done) {
        if (fs102) {
          done = granulesLeft == 0;
          rowsLeft = done ? 0 : granuleRows[granuleRows.length - granulesLeft--];
        } else {
          rowsLeft = in.readInt();
          done = rowsLeft == 0;
          if (!done) {
            in.readLong();
          }
        }
      }
      if (done) {
        return false;
      }
      rowsLeft--;
      int count = in.readInt();
      for (int i = 0; i < columnCount; i++) {
        int size = i < count ? in.readInt() : -1;
        byte[] bytes = null;
        if (size >= 0 && wanted[i]) {
          bytes = new byte[size];
          in.readFully(bytes);
        } else if (size > 0) {
          in.skipNBytes(size);
        }
        value.setSharedBytes(i, bytes);
      }
      return true;
    }

    @Override
    public NullWritable createKey() {
      return NullWritable.get();
    }

    @Override
    public TableRow createValue() {
      return new TableRow(null, columnCount);
    }

    @Override
    public long getPos() throws IOException {
      return in.getPos();
    }

    @Override
    public float getProgress() throws IOException {
      return length == 0 ? 1.0f : (float) in.getPos() / length;
    }

    @Override
    public void close() throws IOException {
      in.close();
    }
  }
}
