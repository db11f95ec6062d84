package oracle.hadoop.ctoh.split;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.utils.MiscUtils;
import oracle.jdbc.OracleTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 * Algorithm Factory to deal with Oracle Parallel execute based chunk splitting
 * technique.
 * 
 * Since the algorithm for splitting is very similar in both the cases.
 * i.e
 * 1. Create a task with a chunking technique.
 * 2. Run it thru dbms_parallel_execute to create chunks
 * 3. Generate splits out of chunks
 * 
 * 
 */
abstract class DBParallelSplitFactory {

  private static Log LOG =
      LogFactory.getLog(DBParallelSplitFactory.class);

  /**
   * Returns the select statement for the given columns of the table.
   * 
   * @param schemaName
   *            Oracle schema name
   * @param tableName
   *            Oracle table name.
   * @param columns
   *            Columns to select.
   * @return Query String
   */
  private static String getSelectStmt(String schemaName, String tableName,
      ArrayList<String> columns) {
    StringBuilder queryBld = new StringBuilder(1024);

    queryBld.append("SELECT /*+ no_parallel */ ");
    String delim = "";
    for (String column : columns) {
      queryBld.append(delim);
      queryBld.append(MiscUtils.enquoteDouble(column));
      delim = ", ";
    }
    queryBld.append(" FROM ");
    queryBld.append(MiscUtils.enquoteDouble(schemaName));
    queryBld.append(".");
    queryBld.append(MiscUtils.enquoteDouble(tableName));

    return queryBld.toString();


  }


  /**
   * This method is used to get the where clause for splitting the rows from the
   * table. If no where clause is specified only the ROWID filter is returned.
   * 
   * If whereclause given its combined with rowid
   * 
   * 
   * @param whereClause
   *            Where clause provided by user.
   * @return Combined Where clause + ROWID filters.
   */
  private static String getCompleteWhereClause(String whereClause) {

    boolean hasWhereClause =
        (whereClause != null && whereClause.trim().length() != 0);
    String rowIDStmt = "(ROWID BETWEEN ? and ?)";
    if (!hasWhereClause) {
      return rowIDStmt;
    }

    /**
     * rowId + whereClause + room for AND, brackets and spaces
     */
    int strbSize = rowIDStmt.length() + whereClause.length() + 15;

    StringBuilder strb = new StringBuilder(strbSize);
    strb.append(rowIDStmt);
    strb.append(" AND ");
    strb.append(" ( ");
    strb.append(whereClause);
    strb.append(" ) ");

    return strb.toString();
  }



  /**
   * Create query inputsplits using row ids
   * 
   * 
   * @param schemaName
   *            Schema Name
   * @param tableName
   *            TableName
   * @param columns
   *            Column names
   * @param chunkData
   *            Row information describing starting and ending row ids of the
   *            table divided amongst number of splits requested
   * @param whereClause
   *            Filter condition
   * @param dop
   *            Number of splits requested
   * @return List of splits
   */
  private static List<InputSplit> getDBParallelInputSplits(
      String schemaName, String tableName,
      ArrayList<String> columns, DBSplitUtil.ChunkData chunkData,
      String whereClause, int dop) {
    ArrayList<InputSplit> splitList = new ArrayList<InputSplit>(dop);


    String queryPiece = getSelectStmt(schemaName, tableName, columns);

    String wherePart = getCompleteWhereClause(whereClause);

    // Add 15 bytes for: where clause, brackets, space, AND items.
    StringBuilder queryBuilder =
        new StringBuilder(queryPiece.length()
            + (wherePart != null ? wherePart.length() + 15 : 1));
    queryBuilder.append(queryPiece);
    queryBuilder.append(" WHERE ");
    queryBuilder.append(wherePart);
    String query = queryBuilder.toString();

    int chunkCount = chunkData.size();

    int start = 0;

    for (int length : new DBSplitUtil.GroupDivision(chunkCount, dop)) {
      if (length == 0)
        continue;
      int end = start + length;
      String[] bindVariables =
          new String[] { chunkData.getStartRowID(start),
                        chunkData.getEndRowID(end - 1) };

      splitList.add(new DBInputSplit(new DBParallelInputSplit(
          query, bindVariables, chunkData.getSCN())));
      start = end;
    }
    if (LOG.isDebugEnabled()) {
      printSplitList(splitList);
    }
    return splitList;
  }



  /**
   * Calls DBMS_PARALLEL_EXECUTE package on Oracle Table for paralle splitting
   * 
   * @param conn
   *            Database connection
   * @param schemaName
   *            Schema Name
   * @param tableName
   *            Oracle table name
   * @param byRow
   *            Chunk by rows or by blocks
   * @param rowsPerSplit
   *            Chunk size passed to DBMS_PARALLEL_EXECUTE
   * @return Chunk data i.e start and end row ids
   * @throws SQLException
   */
  private static DBSplitUtil.ChunkData getChunk(Connection conn,
      String schemaName, String tableName, boolean byRow,
      int rowsPerSplit)
      throws SQLException {

    String taskNamePrefix;
    int byRowNum;
    if (byRow) {
      taskNamePrefix = "CTOH_ROW_SPLIT";
      byRowNum = 1;
    } else {
      taskNamePrefix = "CTOH_BLOCK_SPLIT";
      byRowNum = 0;
    }
    long scn = DBSplitUtil.getCurrentOracleSCN(conn);

    if (scn <= -1)
      throw new SQLException("Invalid scn number");

    DBSplitUtil.ChunkData chunkData =
        new DBSplitUtil.ChunkData(scn);


    try (CallableStatement cstmt =            
        conn.prepareCall("DECLARE " +
                "  TASK_NAME VARCHAR2(20); " +
                "  TABLE_OWNER VARCHAR2(128); " +
                "  TABLE_NAME VARCHAR2(128); " +
                "  BY_ROW_NUM NUMBER; " +
                "  BY_ROW BOOLEAN; " +
                "  CHUNK_SIZE NUMBER; " +
                "FUNCTION GET_CHUNKS_BY_ROWID(P_TASKNAME VARCHAR2, P_TABLE_OWNER VARCHAR2, " +
                "                              P_TABLE_NAME VARCHAR2, P_BY_ROW BOOLEAN, " +
                "                             P_CHUNK_SIZE NUMBER) RETURN SYS_REFCURSOR IS " +
                "  CHUNK_CURSOR SYS_REFCURSOR; " +
                "  ROW_EXISTS NUMBER; " +
                "  UNIQUE_TASKNAME VARCHAR2(30); " +
                "  QUALIFIED_TABLE VARCHAR2(270); " +
                "  TASK_CREATED CONSTANT INTEGER := 1; " +
                "  CHUNK_CREATED CONSTANT INTEGER := 2; " +
                "  CURSOR_OPENED CONSTANT INTEGER := 3; " +
                "  CHUNK_DROPPED CONSTANT INTEGER := 4; " +
                " TASK_DROPPED CONSTANT INTEGER := 5; " +
                "  L_STATUS INTEGER := 0; " +    
                "BEGIN " +
                "  QUALIFIED_TABLE := '\"' || P_TABLE_OWNER || '\".\"' || P_TABLE_NAME || '\"'; "+ 
                "" +
                "  EXECUTE IMMEDIATE 'SELECT COUNT(*) FROM SYS.DUAL WHERE EXISTS (SELECT NULL FROM ' || QUALIFIED_TABLE || ') ' INTO ROW_EXISTS; " +
                "  IF ROW_EXISTS = 0 THEN " +
                "    OPEN CHUNK_CURSOR FOR SELECT START_ROWID, END_ROWID FROM SYS.USER_PARALLEL_EXECUTE_CHUNKS WHERE 1 = 2; " +
                "    RETURN CHUNK_CURSOR; " +    
                "  END IF; " +
                "  UNIQUE_TASKNAME := SYS.DBMS_PARALLEL_EXECUTE.GENERATE_TASK_NAME(P_TASKNAME); " +
                "  BEGIN " +
                "   SYS.DBMS_PARALLEL_EXECUTE.CREATE_TASK(UNIQUE_TASKNAME); " +
                "    L_STATUS := TASK_CREATED; " +
                "    SYS.DBMS_PARALLEL_EXECUTE.CREATE_CHUNKS_BY_ROWID(UNIQUE_TASKNAME, P_TABLE_OWNER, P_TABLE_NAME, P_BY_ROW, P_CHUNK_SIZE); " +   
                "    L_STATUS := CHUNK_CREATED;\n" +
                "    OPEN CHUNK_CURSOR FOR SELECT START_ROWID, END_ROWID FROM SYS.USER_PARALLEL_EXECUTE_CHUNKS WHERE TASK_NAME=UNIQUE_TASKNAME ORDER BY START_ROWID; " +
                "    L_STATUS := CURSOR_OPENED; " +
                "    SYS.DBMS_PARALLEL_EXECUTE.DROP_CHUNKS(UNIQUE_TASKNAME); " +
                "    L_STATUS := CHUNK_DROPPED; " +
                "    SYS.DBMS_PARALLEL_EXECUTE.DROP_TASK(UNIQUE_TASKNAME); " +
                "    L_STATUS := TASK_DROPPED; " +
                "  EXCEPTION " +
                "    WHEN OTHERS THEN " +
                "    BEGIN " +
                "      IF L_STATUS >= CHUNK_CREATED AND L_STATUS < CHUNK_DROPPED THEN " +
                "        SYS.DBMS_PARALLEL_EXECUTE.DROP_CHUNKS(UNIQUE_TASKNAME); " +
                "      END IF; " +
                "      IF L_STATUS >= TASK_CREATED AND L_STATUS < TASK_DROPPED THEN " +
                "        SYS.DBMS_PARALLEL_EXECUTE.DROP_TASK(UNIQUE_TASKNAME); " +
                "      END IF; " +
                "      RAISE; " +  
                "    END; " +
                "  END; " +
                " RETURN CHUNK_CURSOR; " +
                "END; " +
                "BEGIN " +
                "  TASK_NAME := ?;" +
                "  TABLE_OWNER := ?;" +
                "  TABLE_NAME := ?;" +
                "  BY_ROW_NUM := ?;" +
                "  CHUNK_SIZE := ?;" +
                " " +   
                "  IF BY_ROW_NUM = 0 THEN " +
                "    BY_ROW := FALSE; " +
                "  ELSE " +
                "    BY_ROW := TRUE; " +
                "  END IF; " +
                "  ? := GET_CHUNKS_BY_ROWID(TASK_NAME, TABLE_OWNER, TABLE_NAME, BY_ROW, CHUNK_SIZE); " +
                "END; ")) {
      cstmt.setString(1, taskNamePrefix);
      cstmt.setString(2, schemaName);
      cstmt.setString(3, tableName);
      cstmt.setInt(4, byRowNum);
      cstmt.setInt(5, rowsPerSplit);      
      cstmt.registerOutParameter(6, OracleTypes.CURSOR);
      cstmt.execute();

      try (ResultSet rs = (ResultSet) cstmt.getObject(6)) {
        while (rs.next()) {
          chunkData.add(rs.getString(1), rs.getString(2));
        }
      }
    }

    return chunkData;
  }


  /**
   * Returns the input splits after calling dbms_parallel_execute package
   * 
   * @param conn
   *            Database connection
   * @param schemaName
   *            Oracle schema name,
   * @param tableName
   *            Table name within schema for splitting
   * @param columns
   *            Columns to select.
   * @param whereClause
   *            Where clause specified by user
   * @param byRow
   *            Needs to create chunks using ROW or BLOCK
   * @param dop
   *            Number of splits
   * @return List of parallel splits
   * @throws SQLException
   */
  static List<InputSplit> getDBInputSplit(Connection conn,
      String schemaName, String tableName,
      ArrayList<String> columns, String whereClause,
      boolean byRow, int dop)
      throws SQLException
  {
    /*
     * Start with large chunks; if that gives fewer chunks than requested
     * splits, chunk again with a size of 1.
     */
    int chunkSize = Integer.MAX_VALUE / 8;

    DBSplitUtil.ChunkData chunkData =
        getChunk(conn, schemaName, tableName, byRow, chunkSize);

    if (chunkData.size() == 0) {
      if (LOG.isInfoEnabled()) {
        LOG.info("Using SingleSplit as number of row chunks is 0");
      }
      return SingleSplitFactory.getDBInputSplit(conn, schemaName, tableName,
                                                columns, whereClause, dop);

    }

    if (chunkData.size() < dop) {
      if (LOG.isInfoEnabled()) {
        LOG.info("Minimum number of chunks " + chunkData.size() + " < "
            + dop);
      }
      chunkData = getChunk(conn, schemaName, tableName, byRow, 1);
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("Number of Chunks: " + chunkData.size());
    }


    return getDBParallelInputSplits(schemaName, tableName, columns,
                                    chunkData, whereClause, dop);

  }



  private static void printSplitList(ArrayList<InputSplit> splitList) {

    for (InputSplit is : splitList) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("\n" + is);
      }
    }
  }

}
