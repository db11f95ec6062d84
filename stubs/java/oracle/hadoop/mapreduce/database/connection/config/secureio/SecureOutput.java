/*
 * Stand-in for the connection library's SecureOutput, which is not available here: writes the
 * connection settings into the job's credentials; close() takes them out again.
 */
package oracle.hadoop.mapreduce.database.connection.config.secureio;

import java.io.Closeable;
import java.io.IOException;

import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;

import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.security.Credentials;

public class SecureOutput implements Closeable {
  private final Credentials credentials;

  SecureOutput(Credentials credentials) {
    this.credentials = credentials;
  }

  public void write(HadoopConnectionConfig hcc) throws IOException {
    DataOutputBuffer buffer = new DataOutputBuffer();
    hcc.write(buffer);
    credentials.addSecretKey(SecureIOFactory.CONTAINER_ALIAS,
                             java.util.Arrays.copyOf(buffer.getData(), buffer.getLength()));
  }

  @Override
  public void close() {
    credentials.removeSecretKey(SecureIOFactory.CONTAINER_ALIAS);
  }
}
