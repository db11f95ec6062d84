package oracle.hadoop.ctoh.split;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.jdbc.internal.OracleConnection;

final class DBSplitUtil {
  private DBSplitUtil() {
  }

  
  /**
   * Returns the current SCN of the connected database
   * @param conn
   *          Current Connection
   * @return current SCN
   * @throws SQLException
   *           Failing to create the SCN
   */

  static long getCurrentOracleSCN(Connection conn)
      throws SQLException {
    OracleConnection internalConnection = conn.unwrap(OracleConnection.class);

    return internalConnection.getCurrentSCN();
  }

  static class ChunkData {
    private final long scn;
    private final ArrayList<String> startRowIDList;
    private final ArrayList<String> endRowIDList;

    ChunkData(long scn) {
      this.scn = scn;
      startRowIDList = new ArrayList<String>();
      endRowIDList = new ArrayList<String>();
    }

    void add(String startRowID, String endRowID) {
      startRowIDList.add(startRowID);
      endRowIDList.add(endRowID);
    }

    String getStartRowID(int i) {
      return startRowIDList.get(i);
    }

    String getEndRowID(int i) {
      return endRowIDList.get(i);
    }

    long getSCN() {
      return scn;
    }

    int size() {
      return startRowIDList.size();
    }
  }

  /**
   * Split numElem over numGroups as evenly as possible
   */
  static class GroupDivision implements Iterable<Integer> {
    private final int numGroup;
    private final int numElem;
    private final int rem;
    private final int quo;

    /**
     * Construct a description of equal length groups from input
     * 
     * @param numElem
     *            the number of elements to be distributed into groups
     * @param numGroup
     *            the number of groups
     * @throws IllegalArgumentException if numElem < 0 || numGroup <= 0
     */
    GroupDivision(int numElem, int numGroup) {
      if (numElem < 0)
        throw new IllegalArgumentException("Number of elements: " + numElem
            + " must be >= 0");
      if (numGroup <= 0)
        throw new IllegalArgumentException("Groups: " + numGroup
            + " must be > 0");
      this.numGroup = numGroup;
      this.numElem = numElem;
      this.rem = numElem % numGroup;
      this.quo = numElem / numGroup;
    }

    public Iterator<Integer> iterator() {
      return new Iterator<Integer>() {
        private int end = 0;
        private int i = 0;

        public boolean hasNext() {
          return end < numElem;
        }

        public Integer next() {
          if (!hasNext()) {
            throw new NoSuchElementException("No more groups");
          }
          int length;
          int start;
          if (i < rem) {
            length = quo + 1;
          } else {
            length = quo;
          }
          start = end;
          end += length;
          if (end > numElem) {
            end = numElem;
            length = end - start;
          }
          i++;
          return length;
        }

        public void remove() {
          throw new UnsupportedOperationException("Remove not Supported");
        }
      };
    }
  }
}
