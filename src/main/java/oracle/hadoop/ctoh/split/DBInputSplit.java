package oracle.hadoop.ctoh.split;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Wrapper around a query input split. It records the class name of the
 * wrapped split so that the split can be recreated when it is deserialized.
 * 
 * 
 */
public class DBInputSplit extends QueryInputSplit {

  /**
   * Wrapped split that supplies the query, bindings and SCN.
   */
  private QueryInputSplit querySplit;

  /**
   * In order to deserialise, we will need the type of QueryInputSplit type, so we will store a classname in metadata 
   * and populate it when we read fields
   */
  private String querySplitClassname;

  /**
   * Constructor will be invoked by the framework The default constructor will be utilized by framework and later
   * populated by available data
   */
  public DBInputSplit() {
  }


  /**
   * Private constructor to explicitly set everything with splitclassname string
   */
  private DBInputSplit(QueryInputSplit querySplit, String querySplitClassname) {
    this.querySplit = querySplit;
    this.querySplitClassname = querySplitClassname;
  }
  /**
   * Wraps the given split and records its class name.
   * 
   * @param querySplit Query Input Split Class
   */
  public DBInputSplit(QueryInputSplit querySplit) {
    this(querySplit, querySplit.getClass().getName());
  }

  @Override
  public String getQuery() {
    return querySplit.getQuery();
  }

  @Override
  public String[] getBindings() {
    return querySplit.getBindings();
  }

  @Override
  public long getSCN() {
    return querySplit.getSCN();
  }

  @Override
  public long getLength() throws IOException, InterruptedException {
    return querySplit.getLength();
  }

  @Override
  public String[] getLocations() throws IOException, InterruptedException {
    return querySplit.getLocations();
  }


  @Override
  public void write(DataOutput out) throws IOException {
    //Write the class name of the query
    out.writeUTF(querySplitClassname);
    querySplit.write(out);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    querySplitClassname = in.readUTF();
    try {
      querySplit =
          (QueryInputSplit)Class.forName(querySplitClassname).newInstance();
    } catch (InstantiationException  | IllegalAccessException
        | IllegalArgumentException | SecurityException | ClassNotFoundException e) {
      throw new IOException("Failed to create Split from className", e);
    } 
    querySplit.readFields(in);
  }



  @Override
  public String toString() {
    return "Query Class: " + querySplitClassname + " \n " + querySplit.toString();
  }
}
