package oracle.hadoop.ctoh.split;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 * A split that reads the rows of one query: the query, its bind values and the SCN as of which
 * it reads. Subclasses need a no-argument constructor, since DBInputSplit creates them by name
 * before readFields.
 */
public abstract class QueryInputSplit extends InputSplit implements Writable {

  public abstract String getQuery();

  public abstract String[] getBindings();

  public abstract long getSCN();
}
