package oracle.hadoop.ctoh;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.JobContext;

/**
 * Static entry points only. The private constructor prevents instances.
 */
public final class ConnectionUtil
{
  private static final Log LOG = LogFactory.getLog(ConnectionUtil.class);

  private ConnectionUtil()
  {
  }

  /**
   * Get OracleConnection while running in the Cluster
   *
   * @param context
   * @return connection
   * @throws Exception
   */
  public static Connection getClusterConnection(JobContext context)
    throws Exception
  {
    // The flag is the only difference between the two entry points: true here, false in
    // getClientConnection.
    return HadoopConnectionUtil.getConnection(context, true);
  }

  /**
   * Get the database connection from a client.
   *
   * @param context the Map/Reduce context
   * @return connection
   * @throws Exception in the case of a critical error
   */
  public static Connection getClientConnection(JobContext context)
    throws Exception
  {
    return HadoopConnectionUtil.getConnection(context, false);
  }

}
