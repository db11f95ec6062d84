/*
 * Builds database connection settings and connections for Hadoop jobs from job configuration and
 * secure containers. A nested property-name mapping tells the config reader which ConfProperty
 * keys hold the user, URL, password, TNS, wallet, connection directory and cipher settings.
 * readAndClearHadoopConnectionConfig reads those settings and then clears them from the
 * Configuration. The secure-input and connection-config helpers choose the cluster or client
 * variant from one boolean. getConnection chains them: open the secure input, turn its contents
 * into a ConnectionConfig, then open a Connection, closing the input and config before returning.
 */
package oracle.hadoop.ctoh;

import java.io.IOException;
import java.sql.Connection;

import oracle.hadoop.database.connection.ConnectionConfig;
import oracle.hadoop.database.connection.ConnectionFactory;
import oracle.hadoop.mapreduce.database.connection.config.ConnectionConfigFactory;
import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionConfigReader;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionConfigReaderFactory;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionPropertyName;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureIOFactory;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureInput;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureOutput;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;

/*
 * A class for common reader/writer functionality.
 */
class HadoopConnectionUtil {
    /**
     * Inner class to hold the property names.
     */
    private static class HadoopConnectionPropertyNameImpl
            implements HadoopConnectionPropertyName {
        /**
         * Each getter answers the config reader with the string form of one ConfProperty constant,
         * so changing a constant's string changes which Configuration key the reader uses for that
         * role.
         */
        public String getUserPropName() {
            return ConfProperty.DB_USER.toString();
        }

        /**
         * Reports the user property as not normalized; the reader decides what that means for the
         * value it reads.
         */
        public boolean isUserNormalized() {
            return false;
        }

        public String getUrlPropName() {
            return ConfProperty.JDBC_URL.toString();
        }

        public String getPasswordPropName() {
            return ConfProperty.DB_PASSWORD.toString();
        }

        public String getEncryptedPasswordPropName() {
            return ConfProperty.DB_ENCRYPTED_PASSWORD.toString();
        }

        public String getTNSEntryPropName() {
            return ConfProperty.TNS_ENTRY.toString();
        }

        public String getClientTNSAdminPropName() {
            return ConfProperty.TNS_ADMIN.toString();
        }

        public String getClusterTNSAdminPropName() {
            return ConfProperty.CLUSTER_TNS_ADMIN.toString();
        }

        public String getClientWalletLocationPropName() {
            return ConfProperty.WALLET_LOC.toString();
        }

        public String getClusterWalletLocationPropName() {
            return ConfProperty.CLUSTER_WALLET_LOC.toString();
        }

        public String getConnectionDirectoryPropName() {
            return ConfProperty.CONNECTION_DIRECTORY.toString();
        }

        /**
         * The cipher and system-id getters name keys rather than properties, but map to
         * ConfProperty constants in the same way.
         */
        public String getCipherAlgoKeyName() {
            return ConfProperty.CIPHER_ALGO.toString();
        }

        public String getCipherClearTextKeyName() {
            return ConfProperty.CIPHER_CLEAR_TEXT_KEY.toString();
        }

        public String getSystemIdKeyName() {
            return ConfProperty.DB_SYSTEM_ID.toString();
        }
    }

    // returns the HadoopConnectionConfig while clearing the information
    // from the Configuration
    static HadoopConnectionConfig
    readAndClearHadoopConnectionConfig(Configuration conf)
        throws IOException {
        // The reader is bound to this Configuration and to the ConfProperty-based name mapping
        // above.
        HadoopConnectionConfigReader hccr =
            HadoopConnectionConfigReaderFactory
            .getConfigurationReader(conf,
                                    new HadoopConnectionPropertyNameImpl());
        // read must come before clear, because clear removes the entries read needs; the returned
        // object keeps the values after the Configuration no longer holds them.
        HadoopConnectionConfig hcc = hccr.read();
        hccr.clear();
        return hcc;
    }

    public static SecureInput getClientSecureInput(JobContext context)
        throws IOException {
        return SecureIOFactory.getClientSecureContainerInput(context);
    }

    static SecureInput getClusterSecureInput(JobContext context)
        throws IOException {
        return SecureIOFactory.getClusterSecureContainerInput(context);
    }

    /**
     * true selects the cluster secure container and false the client one; getConnectionConfig uses
     * the same flag, so pass the same value to both.
     */
    static SecureInput getSecureInput(JobContext context, boolean useCluster)
        throws IOException {

        return useCluster ?
            getClusterSecureInput(context) :
            getClientSecureInput(context);
    }

    /**
     * The whole secure input is read and handed to the factory as a client-side config; the
     * cluster variant below differs only in the factory method.
     */
    static ConnectionConfig getClientConnectionConfig(SecureInput secureInput)
        throws IOException {
        return ConnectionConfigFactory.getClientConnectionConfig(secureInput.read());
    }

    static ConnectionConfig getClusterConnectionConfig(SecureInput secureInput)
        throws IOException {
        return ConnectionConfigFactory.getClusterConnectionConfig(secureInput.read());
    }

    static ConnectionConfig getConnectionConfig(SecureInput secureInput,  boolean useCluster)
            throws IOException {
        return useCluster ?
                getClusterConnectionConfig(secureInput) :
                getClientConnectionConfig(secureInput);
    }


    /**
     * The returned Connection stays open and belongs to the caller; only the secure input and the
     * ConnectionConfig are closed here.
     */
    static Connection getConnection(JobContext context, boolean useCluster)
            throws IOException, Exception {

        // Nested try-with-resources closes the config first and then the secure input, including
        // when opening the connection throws.
        try (SecureInput secureInput = getSecureInput(context, useCluster)) {
            try (ConnectionConfig cc = getConnectionConfig(secureInput, useCluster)) {
                return ConnectionFactory.getConnection(cc);
            }
        }
    }

    /**
     * Counterpart of the secure inputs, giving a secure container output bound to the Job that is
     * being set up.
     */
    static SecureOutput newSecureOutput(Job job)
        throws IOException {
        return SecureIOFactory.getSecureContainerOutput(job);
    }
}
