package oracle.hadoop.ctoh.split;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.InputSplit;

public class RowSplitFactory extends DBParallelSplitFactory
{

  private static Log LOG =
      LogFactory.getLog(RowSplitFactory.class);

  /**
   * Get input splits for parallel processing
   * 
   * 
   * @param conn
   *            Database connection to create splits
   * @param schemaName
   *            Schema name of the table
   * @param tableName
   *            Oracle Table Name
   * @param columns
   *            Columns to be selected
   * @param whereClause
   *            Optional filter condition
   * @param dop
   *            Number of requester splits
   * @return List of splits, which contains query, subset of splits needed, SCN
   * @throws SQLException
   */

  public static List<InputSplit> getDBInputSplit(Connection conn,
      String schemaName, String tableName,
      ArrayList<String> columns, String whereClause,
      int dop)
      throws SQLException
  {
    return DBParallelSplitFactory.getDBInputSplit(conn, schemaName,
                                                  tableName, columns,
                                                  whereClause, true,
                                                  dop);
  }

}
