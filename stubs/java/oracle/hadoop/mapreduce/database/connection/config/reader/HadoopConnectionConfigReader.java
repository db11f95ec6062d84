/*
 * Stand-in for the connection library's HadoopConnectionConfigReader, which is not available
 * here: read() gathers the connection settings from the configuration, clear() removes them.
 */
package oracle.hadoop.mapreduce.database.connection.config.reader;

import static oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig.*;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;

import org.apache.hadoop.conf.Configuration;

public class HadoopConnectionConfigReader {
  private final Configuration conf;
  private final Map<String, String> propertyByRole = new LinkedHashMap<String, String>();

  HadoopConnectionConfigReader(Configuration conf, HadoopConnectionPropertyName names) {
    this.conf = conf;
    propertyByRole.put(URL, names.getUrlPropName());
    propertyByRole.put(USER, names.getUserPropName());
    propertyByRole.put(PASSWORD, names.getPasswordPropName());
    propertyByRole.put(ENCRYPTED_PASSWORD, names.getEncryptedPasswordPropName());
    propertyByRole.put(CIPHER_ALGORITHM, names.getCipherAlgoKeyName());
    propertyByRole.put(CIPHER_KEY, names.getCipherClearTextKeyName());
    propertyByRole.put(TNS_ENTRY, names.getTNSEntryPropName());
    propertyByRole.put(TNS_ADMIN, names.getClientTNSAdminPropName());
    propertyByRole.put(CLUSTER_TNS_ADMIN, names.getClusterTNSAdminPropName());
    propertyByRole.put(WALLET_LOCATION, names.getClientWalletLocationPropName());
    propertyByRole.put(CLUSTER_WALLET_LOCATION, names.getClusterWalletLocationPropName());
    propertyByRole.put(CONNECTION_DIRECTORY, names.getConnectionDirectoryPropName());
    propertyByRole.put(SYSTEM_ID, names.getSystemIdKeyName());
  }

  public HadoopConnectionConfig read() {
    HadoopConnectionConfig hcc = new HadoopConnectionConfig();
    for (Map.Entry<String, String> role : propertyByRole.entrySet()) {
      String value = conf.get(role.getValue());
      if (value != null) {
        hcc.set(role.getKey(), value);
      }
    }
    return hcc;
  }

  public void clear() {
    for (String property : propertyByRole.values()) {
      conf.unset(property);
    }
  }
}
