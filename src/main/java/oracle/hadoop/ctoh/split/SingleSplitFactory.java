package oracle.hadoop.ctoh.split;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.utils.MiscUtils;

import org.apache.hadoop.mapreduce.InputSplit;

/**
 *
 * Generate input splits for a single split case. A single input split reading the whole
 * query at the current SCN is always returned.
 *
 */
public class SingleSplitFactory {

  public static List<InputSplit> getDBInputSplit(Connection conn, String schemaName, String tableName, ArrayList<String> columns,
                                                 String whereClause,
                                                 int dop) throws SQLException {
    ArrayList<InputSplit> inputsplits = new ArrayList<InputSplit>(1);
    StringBuilder queryBld = new StringBuilder(1024);

    queryBld.append("SELECT ");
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

    // push the WHERE predicate to the database only when one is given
    if (whereClause != null && whereClause.trim().length() != 0) {
      queryBld.append(" WHERE ");
      queryBld.append(whereClause);
    }

    long scn = DBSplitUtil.getCurrentOracleSCN(conn);
    inputsplits.add(new DBInputSplit(new SingleInputSplit(queryBld.toString(), scn)));

    return inputsplits;
  }
}
