/*
 * Stand-in for the connection library's HadoopConnectionConfigReaderFactory, which is not
 * available here.
 */
package oracle.hadoop.mapreduce.database.connection.config.reader;

import org.apache.hadoop.conf.Configuration;

public final class HadoopConnectionConfigReaderFactory {
  private HadoopConnectionConfigReaderFactory() {
  }

  public static HadoopConnectionConfigReader getConfigurationReader(
    Configuration conf, HadoopConnectionPropertyName names) {
    return new HadoopConnectionConfigReader(conf, names);
  }
}
