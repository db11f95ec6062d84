/*
 * Stand-in for the connection library's HadoopConnectionPropertyName, which is not available
 * here: the configuration keys under which a product stores each connection setting.
 */
package oracle.hadoop.mapreduce.database.connection.config.reader;

public interface HadoopConnectionPropertyName {
  String getUserPropName();

  String getUrlPropName();

  String getPasswordPropName();

  String getEncryptedPasswordPropName();

  String getTNSEntryPropName();

  String getClientTNSAdminPropName();

  String getClusterTNSAdminPropName();

  String getClientWalletLocationPropName();

  String getClusterWalletLocationPropName();

  String getConnectionDirectoryPropName();

  String getCipherAlgoKeyName();

  String getCipherClearTextKeyName();

  String getSystemIdKeyName();
}
