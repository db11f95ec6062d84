package oracle.hadoop.ctoh;

import java.io.IOException;

import oracle.hadoop.ctoh.split.DBInputSplit;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Mapper for CTOH
 * There are no setting to the TableRowValue as it is input to mapper
 * and returned as is as output.
 */
class CtohMapper
   extends Mapper<NullWritable, TableRowValue, NullWritable, TableRowValue> {
  /**
   * Totals for this map task only. They are reset in setup and published once in cleanup.
   */
  private long rowCount  = 0;
  private long byteCount = 0;

  /**
   * Reset counters for rowCount, byteCount.
   */
  @Override
  protected void setup(final Context context) throws IOException, InterruptedException {
    super.setup(context);
    rowCount  = 0;
    byteCount = 0;
  }

  /**
   * Write the Table Row Value to context as IS.
   */
  @Override
  protected void map(NullWritable key,
                     TableRowValue value,
                     final Context context)
    throws IOException, InterruptedException {
    // Values flagged as zero-row-count are not counted but are still written, so the output format
    // receives every value.
    if (!value.isZeroRowCount()) {
      rowCount  = rowCount + 1;
     byteCount += value.getByteCount();
    }

    // Write to writer in output format
    context.write(key, value);
  }

  /**
   * Adds this task's totals to the job counters that the driver reads after completion, then
   * writes one report per split. The cast requires the input format to produce DBInputSplit.
   */
  @Override
  protected void cleanup(final Context context) throws IOException, InterruptedException {
    // Transport the rowCount, byteCount through user-defined counters
    CtohReportUtil.incrementRowCountCounter(context, rowCount);
    CtohReportUtil.incrementPayloadCounter(context, byteCount);

    // Write the MapReport for this split
    final DBInputSplit split =
      (DBInputSplit)context.getInputSplit();
    final CtohReportUtil.MapReport mapReport =
      new CtohReportUtil.MapReport(
        split.getQuery(),
        split.getBindings(),
        rowCount,
        byteCount);

    CtohReportUtil.writeMapReport(context, mapReport);
    super.cleanup(context);
  }
}
