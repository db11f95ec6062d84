/*
 * Carries one SQL query and the SCN to read it at, as a split. SingleSplitFactory builds the query
 * and wraps this in a DBInputSplit. Fields are serialized query first, then SCN, so write and
 * readFields must keep the same order.
 */
package oracle.hadoop.ctoh.split;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class SingleInputSplit extends QueryInputSplit {

  private String query;
  private long   scn;

  /**
   * Leaves query null and scn zero until readFields fills them.
   */
  SingleInputSplit() {
    super();
  }

  SingleInputSplit(String query, long scn) {
    super();
    this.query = query;
    this.scn = scn;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeUTF(query);
    out.writeLong(scn);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    query = in.readUTF();
    scn = in.readLong();
  }

  @Override
  public String getQuery() {
    return query;
  }

  @Override
  public String[] getBindings() {
    // No bind values; the query text is run as it stands.
    return new String[0];
  }

  @Override
  public long getSCN() {
    return scn;
  }

  @Override
  public long getLength() throws IOException, InterruptedException {
    return 1;
  }

  @Override
  public String[] getLocations() throws IOException, InterruptedException {
    return new String[0];
  }
}
