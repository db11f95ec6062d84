/*
 * Stand-in for the connection library's HadoopConnectionConfig, which is not available here: the
 * connection settings read from a job's configuration, by role.
 */
package oracle.hadoop.mapreduce.database.connection.config;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.io.Writable;

public class HadoopConnectionConfig implements Writable {
  public static final String URL = "url";
  public static final String USER = "user";
  public static final String PASSWORD = "password";
  public static final String ENCRYPTED_PASSWORD = "encryptedPassword";
  public static final String CIPHER_ALGORITHM = "cipherAlgorithm";
  public static final String CIPHER_KEY = "cipherKey";
  public static final String TNS_ENTRY = "tnsEntry";
  public static final String TNS_ADMIN = "tnsAdmin";
  public static final String CLUSTER_TNS_ADMIN = "clusterTnsAdmin";
  public static final String WALLET_LOCATION = "walletLocation";
  public static final String CLUSTER_WALLET_LOCATION = "clusterWalletLocation";
  public static final String CONNECTION_DIRECTORY = "connectionDirectory";
  public static final String SYSTEM_ID = "systemId";

  private final Map<String, String> settings = new TreeMap<String, String>();

  public String get(String role) {
    return settings.get(role);
  }

  public void set(String role, String value) {
    settings.put(role, value);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(settings.size());
    for (Map.Entry<String, String> setting : settings.entrySet()) {
      out.writeUTF(setting.getKey());
      out.writeUTF(setting.getValue());
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    settings.clear();
    for (int i = in.readInt(); i > 0; i--) {
      settings.put(in.readUTF(), in.readUTF());
    }
  }
}
