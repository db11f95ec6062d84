/*
 * Carries a UNION ALL query over one group of partitions, the SCN to read at and the number of
 * partitions it covers. write and readFields use the same field order: query, SCN, count.
 */
package oracle.hadoop.ctoh.split;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;

class PartitionInputSplit extends QueryInputSplit
{

  private String query;
  private long scn;
  private long numUnions;

  PartitionInputSplit()
  {
  }

  PartitionInputSplit(String query, long scn, long numUnions)
  {
    this.query = query;
    this.scn = scn;
    this.numUnions = numUnions;
  }

  public String getQuery()
  {
    return query;
  }

  public String[] getBindings()
  {
    // Partition queries name their partitions inline, so there are no placeholders to bind.
    return new String[] {};
  }

  public long getSCN()
  {
    return scn;
  }

  @Override
  public long getLength() throws IOException, InterruptedException
  {
    // The partition count stands in for the length, so a split with more partitions reports a
    // larger size.
    return numUnions;
  }

  @Override
  public String[] getLocations() throws IOException, InterruptedException
  {
    return new String[] {};
  }

  @Override
  public void write(DataOutput out) throws IOException
  {

    // a query of many partitions can pass writeUTF's 64 KB
    Text.writeString(out, query);
    out.writeLong(scn);
    out.writeLong(numUnions);

  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    query = Text.readString(in);
    scn = in.readLong();
    numUnions = in.readLong();
  }

  @Override
  public String toString()
  {
    // Breaks the query at each UNION ALL so debug output shows one partition per line.
    return query.replaceAll("UNION ALL", "\nUNION ALL\n");
  }

}
