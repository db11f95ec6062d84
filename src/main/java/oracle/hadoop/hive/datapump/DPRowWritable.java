/*
 * Holds the TableRow that DPRecordReader fills for each row so DPSerDe can pass it to Hive. It is
 * never serialized: write and readFields both throw.
 */
package oracle.hadoop.hive.datapump;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.hadoop.loader.database.TableRow;

import org.apache.hadoop.io.Writable;

public class DPRowWritable implements Writable {

  private TableRow tableRow;

  public DPRowWritable() {}

  public TableRow getTableRow() {
    return tableRow;
  }


  /**
   * Stores the reference, not a copy, and the reader reuses one TableRow for every row.
   */
  void setTableRow(TableRow tr) {
    this.tableRow = tr;
  }

  /*
   * Serialization support is not implemented.
   *
   * @see org.apache.hadoop.io.Writable#write(java.io.DataOutput)
   */
  @Override
  public void write(DataOutput out) throws IOException {
    throw new IOException("write() not implemented in DPRowWritable");

  }

  @Override
  public void readFields(DataInput in) throws IOException {
    throw new IOException("readFields() not implemented in DPRowWritable");

  }

}
