package oracle.hadoop.ctoh.split;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 * 
 * Oracle Block Chunk Based Splitting Algorithm
 * 
 * Algorithm creates splits based on the row ID (ROWID) of the blocks.
 * 
 * 
 */
public class BlockSplitFactory extends DBParallelSplitFactory
{

  private static Log LOG =
      LogFactory.getLog(BlockSplitFactory.class);

  /**
   * Returns list of chunk based splits
   * 
   * 
   * @param conn
   *            JDBC connection
   * @param schemaName
   *            Schema name of the Oracle table
   * @param tableName
   *            Oracle table name
   * @param columns
   *            Columns used in the query.
   * @param whereClause
   *            User input where clause
   * @param dop
   *            Number of splits requested
   * @return Chunk based input splits
   */

  public static List<InputSplit> getDBInputSplit(Connection conn,
      String schemaName, String tableName,
      ArrayList<String> columns, String whereClause,
      int dop)
      throws SQLException
  {
    return DBParallelSplitFactory.getDBInputSplit(conn, schemaName,
                                                  tableName, columns,
                                                  whereClause, false,
                                                  dop);
  }
}
