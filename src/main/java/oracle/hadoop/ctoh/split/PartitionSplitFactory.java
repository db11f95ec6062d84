package oracle.hadoop.ctoh.split;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 * 
 * Algorithm Factory for Oracle Partitiond Splitting technique
 * 
 * Partitions of the table are grouped into splits; each split queries its
 * partitions combined with UNION ALL.
 * 
 * 
 */
public class PartitionSplitFactory
{

  private final static Log LOG =
      LogFactory.getLog(PartitionSplitFactory.class);

  /*
   * SQL to get names of the partitions from sys all partitions table
   */
  private final static String PARTITION_SQL =
      "SELECT /*+ no_parallel */ PARTITION_NAME FROM SYS.ALL_TAB_PARTITIONS "
          + "WHERE TABLE_OWNER = ? AND " + "TABLE_NAME = ? ";

  /**
   * Create optimal number of splits of the partitioned based table
   * @param conn
   *          Database connections
   * @param schemaName
   *          Oracle Schema Name
   * @param tableName
   *          Oracle Table Name
   * @param columns
   *          Columns to be selected
   * @param whereClause
   *          Filter condition
   * @param dop
   *          Number of splits requested
   * @return List of input splits
   * @throws SQLException
   *           Failing to read the partitions or the SCN
   */


  public static List<InputSplit> getDBInputSplit(Connection conn,
      String schemaName, String tableName,
      ArrayList<String> columns, String whereClause,
      int dop)
      throws SQLException
  {

    long scn = DBSplitUtil.getCurrentOracleSCN(conn);
    ArrayList<String> partitions = new ArrayList<String>(dop);

    try (PreparedStatement pstmt =
        conn.prepareStatement(PARTITION_SQL)) {
      pstmt.setString(1, schemaName);
      pstmt.setString(2, tableName);
      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) {
          partitions.add(rs.getString(1));
        }
      }
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("Number of Partitions: " + partitions.size());
    }

    /**
     * If no partitions exist in the system for this table, we will treat it as
     * an unpartitioned table and use a single split.
     */
    if (partitions.size() == 0) {
      if (LOG.isInfoEnabled()) {
        LOG.info("Single SingleSplit as number of partitions is 0");
      }
      return SingleSplitFactory.getDBInputSplit(conn, schemaName, tableName,
                                                columns, whereClause, dop);
    }

    return getPartitionSplit(schemaName, tableName, columns, whereClause,
                             dop, scn, partitions);
  }


  private static String getSelectStmtPiece(String schemaName,
      String tableName, ArrayList<String> columns)
  {
    StringBuilder queryBuilder = new StringBuilder(1024);
    queryBuilder.append("SELECT /*+ no_parallel */ ");
    String delim = "";
    for (String column : columns) {
      queryBuilder.append(delim);
      queryBuilder.append(MiscUtils.enquoteDouble(column));
      delim = ", ";
    }
    queryBuilder.append(" FROM ");
    queryBuilder.append(MiscUtils.enquoteDouble(schemaName));
    queryBuilder.append(".");
    queryBuilder.append(MiscUtils.enquoteDouble(tableName));
    queryBuilder.append(" PARTITION");

    return queryBuilder.toString();
  }

  private static List<InputSplit> getPartitionSplit(String schemaName,
      String tableName, ArrayList<String> columns,
      String whereClause, int dop, long scn,
      ArrayList<String> partitions)
  {
    ArrayList<InputSplit> inputSplits = new ArrayList<InputSplit>(dop);

    String queryPiece = getSelectStmtPiece(schemaName, tableName, columns);

    boolean hasWhereClause =
        (whereClause != null && whereClause.trim().length() != 0);

    int start = 0;

    for (int length : new DBSplitUtil.GroupDivision(partitions.size(), dop)) {
      int end = start + length;

      StringBuilder queryBld =
          new StringBuilder((queryPiece.length() + 30)
              * (end - start) + 1);

      String unionAll = " UNION ALL ";
      for (int j = start; j < end; j++) {
        if (j != start) {
          queryBld.append(unionAll);
        }

        queryBld.append(queryPiece);
        queryBld.append("(");
        queryBld.append(partitions.get(j));
        queryBld.append(")");
        if (hasWhereClause) {
          queryBld.append(" WHERE ");
          queryBld.append(whereClause);
        }
      }

      inputSplits.add(new DBInputSplit(
          new PartitionInputSplit(queryBld.toString(), scn,
              end - start)));
      start = end;
    }

    return inputSplits;
  }
}
