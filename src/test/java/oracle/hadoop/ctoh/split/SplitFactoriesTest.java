/*
 * Checks the four split factories on the SALES and EMPTY_T tables by running every split's query
 * and comparing the ids it returns. Each factory is wrapped as a Factory lambda with schema PUBLIC
 * and the single column ID, so check can drive them all alike. check asserts the split count for a
 * degree of parallelism, that the splits together return ids 1 to 8 each once, that a where clause
 * narrows them, and how an empty table is split. The partition test also round-trips a split over
 * a thousand partitions through write and readFields.
 */
package oracle.hadoop.ctoh.split;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.hadoop.ctoh.ExportRun;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.mapreduce.InputSplit;
import org.junit.BeforeClass;
import org.junit.Test;

/** Whatever the splitter, the splits' queries together give every row once. */
public class SplitFactoriesTest {
  private static final ArrayList<String> COLUMNS = new ArrayList<String>(Arrays.asList("ID"));

  @BeforeClass
  public static void createTables() throws Exception {
    ExportRun.createExampleTables();
  }

  private interface Factory {
    List<InputSplit> splits(Connection conn, String table, String where, int dop)
      throws Exception;
  }

  private static final Factory BLOCK = (conn, table, where, dop) ->
    BlockSplitFactory.getDBInputSplit(conn, "PUBLIC", table, COLUMNS, where, dop);
  private static final Factory ROW = (conn, table, where, dop) ->
    RowSplitFactory.getDBInputSplit(conn, "PUBLIC", table, COLUMNS, where, dop);
  private static final Factory PARTITION = (conn, table, where, dop) ->
    PartitionSplitFactory.getDBInputSplit(conn, "PUBLIC", table, COLUMNS, where, dop);
  private static final Factory SINGLE = (conn, table, where, dop) ->
    SingleSplitFactory.getDBInputSplit(conn, "PUBLIC", table, COLUMNS, where, dop);

  /** Runs each split's query, as the record reader does, and returns the ids in split order. */
  private static List<Integer> ids(Connection conn, List<InputSplit> splits) throws Exception {
    List<Integer> ids = new ArrayList<Integer>();
    for (InputSplit inputSplit : splits) {
      QueryInputSplit split = (QueryInputSplit) inputSplit;
      try (PreparedStatement pstmt = conn.prepareStatement(split.getQuery())) {
        for (int i = 0; i < split.getBindings().length; i++) {
          // JDBC parameters are 1-based, so binding i goes to parameter i+1; the string values are
          // passed through setObject.
          pstmt.setObject(i + 1, split.getBindings()[i]);
        }
        try (ResultSet rs = pstmt.executeQuery()) {
          while (rs.next()) {
            ids.add(rs.getInt(1));
          }
        }
      }
    }
    ids.sort(null);
    return ids;
  }

  private static void check(Factory factory, int dop, int expectedSplits) throws Exception {
    try (Connection conn = ExportRun.connect()) {
      List<InputSplit> splits = factory.splits(conn, "SALES", null, dop);
      assertEquals(expectedSplits, splits.size());
      // Exactly ids 1 to 8, in sorted order, proves every SALES row is read once.
      assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), ids(conn, splits));
      assertEquals(Arrays.asList(2, 3, 4, 5, 6),
                   ids(conn, factory.splits(conn, "SALES", "AMOUNT BETWEEN 20 AND 60.75", dop)));
      // An empty table still yields exactly one split.
      assertEquals(1, factory.splits(conn, "EMPTY_T", null, dop).size());
      // A where clause that matches nothing must give splits whose queries return no rows.
      assertEquals(0, ids(conn, factory.splits(conn, "EMPTY_T", "ID > 0", dop)).size());
    }
  }

  @Test
  public void blockSplitterGroupsBlocks() throws Exception {
    check(BLOCK, 1, 1);
    check(BLOCK, 2, 2);
    // A degree of 50 still gives only two splits, so the count is bounded by the table rather than
    // by dop.
    check(BLOCK, 50, 2);
  }

  @Test
  public void rowSplitterGroupsRows() throws Exception {
    check(ROW, 1, 1);
    check(ROW, 3, 3);
    // A degree of 50 gives eight splits, one for each of the eight SALES rows.
    check(ROW, 50, 8);
  }

  @Test
  public void partitionSplitterGroupsPartitions() throws Exception {
    check(PARTITION, 1, 1);
    check(PARTITION, 2, 2);
    check(PARTITION, 50, 3);
    try (Connection conn = ExportRun.connect()) {
      List<InputSplit> splits = PARTITION.splits(conn, "EMPTY_T", null, 3);
      // The third space-separated word of toString names the wrapped split class; a table with no
      // partitions must get a SingleInputSplit.
      assertEquals(SingleInputSplit.class.getName(),
                   ((DBInputSplit) splits.get(0)).toString().split(" ")[2]);

      try (Statement stmt = conn.createStatement()) {
        stmt.execute("CREATE TABLE IF NOT EXISTS MANY_PARTS(ID NUMBER(6))");
        // Deleting first keeps reruns repeatable, since the table itself is only created if
        // missing. The insert then adds partitions P1 to P1000, each with the condition text ID =
        // n.
        stmt.execute("DELETE FROM SYS.ALL_TAB_PARTITIONS WHERE TABLE_NAME = 'MANY_PARTS'");
        stmt.execute("INSERT INTO SYS.ALL_TAB_PARTITIONS SELECT 'PUBLIC', 'MANY_PARTS', "
                     + "'P' || X, 'ID = ' || X FROM SYSTEM_RANGE(1, 1000)");
      }
      // With degree 1, all thousand partitions fall into one split, and its query must survive
      // write and readFields unchanged.
      DBInputSplit split = (DBInputSplit) PARTITION.splits(conn, "MANY_PARTS", null, 1).get(0);
      DataOutputBuffer out = new DataOutputBuffer();
      split.write(out);
      DataInputBuffer in = new DataInputBuffer();
      in.reset(out.getData(), out.getLength());
      // Created empty and then filled by readFields, the same way a split is rebuilt on the
      // reading side.
      DBInputSplit read = new DBInputSplit();
      read.readFields(in);
      assertEquals(split.getQuery(), read.getQuery());
    }
  }

  @Test
  public void singleSplitterReadsAll() throws Exception {
    check(SINGLE, 3, 1);
  }
}
