/*
 * Stand-in for the connection library's ConnectionConfigFactory, which is not available here:
 * makes the client or the cluster ConnectionConfig from the settings, decrypting an encrypted
 * password (base64) with the named javax.crypto cipher and its base64 key.
 */
package oracle.hadoop.mapreduce.database.connection.config;

import static oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import oracle.hadoop.database.connection.ConnectionConfig;

public final class ConnectionConfigFactory {
  private ConnectionConfigFactory() {
  }

  public static ConnectionConfig getClientConnectionConfig(HadoopConnectionConfig hcc)
    throws IOException {
    return create(hcc, hcc.get(TNS_ADMIN), hcc.get(WALLET_LOCATION));
  }

  public static ConnectionConfig getClusterConnectionConfig(HadoopConnectionConfig hcc)
    throws IOException {
    return create(hcc, hcc.get(CLUSTER_TNS_ADMIN), hcc.get(CLUSTER_WALLET_LOCATION));
  }

  private static ConnectionConfig create(HadoopConnectionConfig hcc, String tnsAdmin,
                                         String walletLocation) throws IOException {
    String password = hcc.get(PASSWORD);
    if (password == null && hcc.get(ENCRYPTED_PASSWORD) != null) {
      password = decrypt(hcc.get(ENCRYPTED_PASSWORD), hcc.get(CIPHER_ALGORITHM),
                         hcc.get(CIPHER_KEY));
    }
    return new ConnectionConfig(hcc.get(URL), hcc.get(USER),
                                password == null ? null : password.toCharArray(),
                                hcc.get(TNS_ENTRY), tnsAdmin, walletLocation);
  }

  private static String decrypt(String encrypted, String algorithm, String key)
    throws IOException {
    if (algorithm == null || key == null) {
      throw new IOException("An encrypted password needs the cipher algorithm and its key");
    }
    try {
      Cipher cipher = Cipher.getInstance(algorithm);
      cipher.init(Cipher.DECRYPT_MODE,
                  new SecretKeySpec(Base64.getDecoder().decode(key.trim()),
                                    algorithm.split("/")[0]));
      return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())),
                        StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new IOException("Failed to decrypt the password with " + algorithm, e);
    }
  }
}
