/*
 * Carries one ROWID-range query, its two bind values (start and end ROWID) and the SCN to read at,
 * as built by DBParallelSplitFactory and wrapped in DBInputSplit. write and readFields must keep
 * the same field order (query, binding count, each binding, SCN) so the split can be rebuilt after
 * the no-argument constructor runs.
 */
package oracle.hadoop.ctoh.split;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Fixed splits for Dealing with Chunk based splitting
 * 
 * 
 */
class DBParallelInputSplit extends QueryInputSplit {

  private String query;
  private String[] bindings;
  private long scn;

  DBParallelInputSplit() {
  }

  DBParallelInputSplit(String query, String[] bindings, long scn) {
    this.query = query;
    this.bindings = bindings;
    this.scn = scn;
  }

  public String getQuery() {
    return query;
  }

  public String[] getBindings() {
    return bindings;
  }

  @Override
  public long getLength() throws IOException, InterruptedException {
    // Reports no size and no preferred hosts.
    return 0;
  }

  @Override
  public String[] getLocations()
      throws IOException, InterruptedException {
    return new String[] {};
  }

  public long getSCN() {
    return scn;
  }

  @Override
  public void write(DataOutput out) throws IOException {

    out.writeUTF(query);
    // The count goes first so readFields knows how many strings follow.
    out.writeInt(bindings.length);

    for (int i = 0; i < bindings.length; i++) {
      out.writeUTF(bindings[i]);
    }
    out.writeLong(scn);

  }

  @Override
  public void readFields(DataInput in) throws IOException {
    query = in.readUTF();
    int bindingsLength = in.readInt();
    this.bindings = new String[bindingsLength];
    for (int i = 0; i < bindingsLength; i++) {
      bindings[i] = in.readUTF();
    }
    scn = in.readLong();
  }

  @Override
  public String toString() {
    return query;
  }

}
