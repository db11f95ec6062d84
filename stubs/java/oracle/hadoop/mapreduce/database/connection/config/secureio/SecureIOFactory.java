/*
 * Stand-in for the connection library's SecureIOFactory, which is not available here: the secure
 * container is a secret key of the job's Hadoop Credentials, which reach split planning and the
 * tasks without going into the job's configuration. Client and cluster read the same container.
 */
package oracle.hadoop.mapreduce.database.connection.config.secureio;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;

public final class SecureIOFactory {
  static final Text CONTAINER_ALIAS = new Text("oracle.hadoop.connection.container");

  private SecureIOFactory() {
  }

  public static SecureOutput getSecureContainerOutput(Job job) throws IOException {
    return new SecureOutput(job.getCredentials());
  }

  public static SecureInput getClientSecureContainerInput(JobContext context)
    throws IOException {
    return new SecureInput(context.getCredentials());
  }

  public static SecureInput getClusterSecureContainerInput(JobContext context)
    throws IOException {
    return new SecureInput(context.getCredentials());
  }
}
