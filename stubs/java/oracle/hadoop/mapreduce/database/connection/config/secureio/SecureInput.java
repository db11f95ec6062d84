/*
 * Stand-in for the connection library's SecureInput, which is not available here: reads the
 * connection settings that SecureOutput put into the job's credentials.
 */
package oracle.hadoop.mapreduce.database.connection.config.secureio;

import java.io.Closeable;
import java.io.IOException;

import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.security.Credentials;

public class SecureInput implements Closeable {
  private final Credentials credentials;

  SecureInput(Credentials credentials) {
    this.credentials = credentials;
  }

  public HadoopConnectionConfig read() throws IOException {
    byte[] container = credentials.getSecretKey(SecureIOFactory.CONTAINER_ALIAS);
    if (container == null) {
      throw new IOException("No connection settings in the job's credentials");
    }
    DataInputBuffer buffer = new DataInputBuffer();
    buffer.reset(container, container.length);
    HadoopConnectionConfig hcc = new HadoopConnectionConfig();
    hcc.readFields(buffer);
    return hcc;
  }

  @Override
  public void close() {
  }
}
