package oracle.hadoop.ctoh;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * Command line properties and map reduce framework counters
 */
public enum ConfProperty
{
  /**
   * User-specified table name: :name, [:name], or ".name"
   */
  TABLENAME("oracle.hadoop.ctoh.table", true),

  /**
   * Internal table name: .name
   */
  NORM_TABLENAME("oracle.hadoop.ctoh._table", false),

  /**
   * maximum number of splits
   */
  MAXSPLITS("oracle.hadoop.ctoh.maxSplits", true),

  /**
   * comma-delimited list of columns
   */
  USER_COLUMNS("oracle.hadoop.ctoh.columns", false),

  /**
   * internal normalized comma-delimited list of columns
   */
  COLUMNS("oracle.hadoop.ctoh._columns", false),

  /**
   * The specified where clause to be added to the generated query
   */
  WHERE_CLAUSE("oracle.hadoop.ctoh.whereClause", false),

  /**
   * comma-delimited list of mapped columns
   */
  USER_COLUMNS_MAP("oracle.hadoop.ctoh.columns.map", false),

  /**
   * Internal normalized comma-delimited list of mapped columns
   */
  COLUMNS_MAP("oracle.hadoop.ctoh._columns.map", false),

  /**
   * schema: .name or name
   */
  SCHEMA("oracle.hadoop.ctoh._schema", false),

  /**
   * splitter type
   */
  SPLITTER_TYPE("oracle.hadoop.ctoh.splitterType", true),

  /**
   * Number of rows expressed in a row splitter
   */
  ROWS_PER_SPLITTER("oracle.hadoop.ctoh.rowsPerSplit", false),

  /**
   * URL for connection in standard jdbc format
   */
  JDBC_URL("oracle.hadoop.ctoh.jdbc.url", false),

  /**
   * Username for the database connection
   */
  DB_USER("oracle.hadoop.ctoh.connection.username", false),

  /**
   * Password for the database connection
   */
  DB_PASSWORD("oracle.hadoop.ctoh.connection.password", false),

  /**
   * EncryptedPassword for the database connection
   */
  DB_ENCRYPTED_PASSWORD("oracle.hadoop.ctoh.connection.encrypted.password", false),

  /**
   * The system identifier
   */
  DB_SYSTEM_ID("oracle.hadoop.ctoh.connection.systemId", false),

  /**
   * TNS entry - must match one of the entries in tnsnames.ora file
   */
  TNS_ENTRY("oracle.hadoop.ctoh.connection.tnsEntry", false),

  /**
   * The directory path to the TNS_ADMIN client directory where the sqlnet.ora
   * and tnsnames.ora are stored
   */
  TNS_ADMIN("oracle.hadoop.ctoh.connection.tnsAdmin", false),

  /**
   * The directory path to the wallet location
   */
  WALLET_LOC("oracle.hadoop.ctoh.connection.walletLoc", false),

  /**
   * The directory path to the TNS_ADMIN cluster directory where the sqlnet.ora
   * and tnsnames.ora are stored
   */
  CLUSTER_TNS_ADMIN("oracle.hadoop.ctoh.connection.clusterTnsAdmin", false),

  /**
   * The directory path to the cluster wallet location
   */
  CLUSTER_WALLET_LOC("oracle.hadoop.ctoh.connection.clusterWalletLoc", false),

  /**
   * The user principal to be authenticated
   */
  KRB_PRINCIPAL("oracle.hadoop.ctoh.kerberos.principal", false),

  /**
   * The path to the krb configuration file
   */
  KRB_CONF("oracle.hadoop.ctoh.kerberos.confPath", false),

  /**
   * The name of the ticket cache file
   */
  KRB_TICKETCACHE("oracle.hadoop.ctoh.kerberos.ticketCache", false),

  /**
   * The name of the callback class file to be used for KDC communications
   */
  KRB_CALLBACK("oracle.hadoop.ctoh.kerberos.callback", false),

  /**
   * it seems jdbc treats the smallest fetchSize as 1 not 0, so by default the
   * minFetchSize is 1
   */
  MIN_FETCHSIZE("oracle.hadoop.ctoh.minFetchSize", false),

  /**
   * the initial fetchSize use for test the right fetchSize according to the RTT
   */
  INITIAL_FETCHSIZE("oracle.hadoop.ctoh.initialFetchSize", false),

  /**
   * the max fetchSize value allowed, we do not set this value to a very large
   * integer because in some cases, the fetchSize determines the size of a buffer
   * in the JDBC driver, the memory resource is difficult to returned if the buffer
   * state has been changed into a very large size
   */
  MAX_FETCHSIZE("oracle.hadoop.ctoh.maxFetchSize", false),

  /**
   * the byte size is reserved for desire fetch request for optimizing the
   * performance with an adjustable fetch size
   */
  DESIRE_BYTE_FETCHSIZE("oracle.hadoop.ctoh.desiredByteFetchSize", false),

  /**
   * The copy to hadoop produces Oracle Datapump file: either version 10.2 (FS102)
   * or 12.2 (FS122)
   */
  DATAPUMP_TYPE("oracle.hadoop.ctoh.datapumpType", false),

  /**
   * granule size
   */
  GRANULE_SIZE("oracle.hadoop.ctoh.output.granuleSize", false),

  /**
   * connection control
   */
  SESSION_TIMEZONE("oracle.hadoop.ctoh.connection.sessionTimezone", false),

  /**
   * MapReduce attributes
   */
  HADOOP_JOB_OUTPUT_DIR("mapreduce.output.fileoutputformat.outputdir", true),

  /**
   * Optional: Datapump output, overrides MR one.
   */
  DATAPUMP_OUTPUT("oracle.hadoop.ctoh.datapump.output", false),

  /**
   * Optional: Datapump output file basename.
   */
  DATAPUMP_BASENAME("oracle.hadoop.ctoh.datapump.basename", false),

  /**
   * Optional: Datapump output file extension.
   */
  DATAPUMP_EXTENSION("oracle.hadoop.ctoh.datapump.extension", false),

  /**
   * Home directory.
   */
  HOME("oracle.hadoop.ctoh.home", true),

  /**
   * Copy to Hadoop cache directory HOME
   */
  CACHE_PATH("oracle.hadoop.ctoh.cachePath", true),

  /**
   * Set by loader and should never be set by user.
   */
  LIBJARS("oracle.hadoop.ctoh.libjars", true),

  /**
   * Jars bin directory under Home
   */
  CACHE_BINARY_DIR("oracle.hadoop.ctoh.cacheBinaryDir", false),

  /**
   * The destination directory for the Oracle JDBC connection .zip file for MiniCluster
   */
  CONNECTION_DIRECTORY("oracle.hadoop.ctoh.connection.directory", false),

  /***
   * The algorithm used to encrypt the password
   */
  CIPHER_ALGO("oracle.hadoop.ctoh.cipher.algorithm", false),

  /***
   * The encryption key encoded in base64
   */
  CIPHER_CLEAR_TEXT_KEY("oracle.hadoop.ctoh.cipher.open.value", false);

  private static final Log LOG = LogFactory.getLog(ConfProperty.class);

  /** Namespace for all our configuration properties */
  static final String CTOH_NS = "oracle.hadoop.ctoh.";

  private final String propertyName;
  private final boolean isRequired;

  /**
   * The returned name is the configuration key used by every lookup in this class, so changing
   * toString() changes which key is read and written.
   */
  @Override
  public String toString()
  {
    return propertyName;
  }

  /**
   * isRequired marks keys that checkRequiredProperties rejects when absent or blank.
   */
  ConfProperty(String propertyName, boolean isRequired)
  {
    this.propertyName = propertyName;
    this.isRequired = isRequired;
  }

  /**
   * Supported oracle data pump file version.
   */
  enum DataPumpType
  {
    /**
     * Constant names are the accepted configuration values. getEnum resolves them by exact,
     * case-sensitive name, so renaming a constant breaks existing settings.
     */
    FS102,
    FS122
  }

  /**
   * Same naming rule as DataPumpType: SPLITTER_TYPE must hold one of these names exactly.
   */
  enum SplitterType
  {
    BLOCK_SPLITTER,
    ROW_SPLITTER,
    PARTITION_SPLITTER,
    SINGLE_SPLITTER
  }

  /**
   * check whether the configuration has all neccessary properties
   *
   * @param conf
   * @throws SQLException
   */
  static void checkConfProperties(Configuration conf)
    throws SQLException
  {
    // Required keys are checked before the fetch sizes. The first failure throws, so later
    // problems are not reported in the same run.
    checkRequiredProperties(conf);
    checkFetchSizeProperties(conf);
  }

  private static void checkRequiredProperties(Configuration conf)
    throws SQLException
  {
    // Walks every constant. A required key counts as missing when it is unset or only whitespace.
    // This holds even for MAXSPLITS and SPLITTER_TYPE, whose defaults are never applied here.
    for (ConfProperty property : ConfProperty.values())
    {
      if (property.isRequired)
      {
        String value = conf.get(property.toString());
        if ((value == null) || (value.trim().length() == 0))
        {
          if (LOG.isErrorEnabled())
          {
            LOG.
              error("Property " + property +
                    " is required. Please set the property and try again");
          }

          // Stops at the first missing key, so only one name is reported per run.
          throw new SQLException("Property " + property + " not specified");
        }
      }
    }
  }

  private static void checkFetchSizeProperties(Configuration conf)
    throws SQLException
  {
    // the min fetch size allowd by the JDBC
    int minFetchSize = ConfProperty.getMinFetchSize(conf);

    // the max fetch size allowed by the JDBC
    int maxFetchSize = ConfProperty.getMaxFetchSize(conf);

    // the initial fetch size used in the JDBC
    int initialFetchSize = ConfProperty.getInitialFetchSize(conf);

    // we use this fetch size as a hint on resized fetch size
    int desireByteFetch = ConfProperty.getDesireByteFetchSize(conf);

    String errMessage;

    // Together these checks enforce 1 <= min <= initial <= max and desired bytes >= 256. Max >=
    // min then follows without its own check. The defaults pass: 1 <= 100 <= 2000 and 65536 >=
    // 256. A non-numeric value fails inside getInt with NumberFormatException before reaching
    // these checks.
    if (minFetchSize < 1)
    {
      errMessage =
        "Property " + MIN_FETCHSIZE +
        " value must not be smaller than 1, but its value is " + minFetchSize +
        ".";

      if (LOG.isErrorEnabled())
      {
        LOG.error(errMessage);
      }

      throw new SQLException(errMessage);
    }

    if (initialFetchSize < minFetchSize)
    {
      errMessage = " The value of property " + INITIAL_FETCHSIZE +
                   " must not be smaller than the value of property " +
                   MIN_FETCHSIZE;

      if (LOG.isErrorEnabled())
      {
        LOG.error(errMessage);
      }

      throw new SQLException(errMessage);
    }

    if (maxFetchSize < initialFetchSize)
    {
      errMessage = " The value of property " + INITIAL_FETCHSIZE +
                   " must not be greater than the value of property " +
                   MAX_FETCHSIZE;

      if (LOG.isErrorEnabled())
      {
        LOG.error(errMessage);
      }

      throw new SQLException(errMessage);
    }

    // The byte hint is floored at 256 bytes. It has no upper bound.
    if (desireByteFetch < 256)
    {
      errMessage = " The value of property " + DESIRE_BYTE_FETCHSIZE +
                   " must not be smaller than 256 (0.25 KB)";

      if (LOG.isErrorEnabled())
      {
        LOG.error(errMessage);
      }

      throw new SQLException(errMessage);
    }
  }

  /**
   * Get split type
   *
   * @param conf
   * @return
   */
  static SplitterType getSplitterType(Configuration conf)
  {
    // An unset key gives BLOCK_SPLITTER. A value that names no constant makes getEnum throw
    // IllegalArgumentException.
    return conf.getEnum(SPLITTER_TYPE.toString(), Default.SPLITTER_TYPE);
  }

  /**
   * Returns null, not an empty list, when the key is unset or blank, so callers must check for
   * null. Items are split on COLUMNS_DELIM and then passed one by one through normalizeSQLName.
   */
  private static ArrayList<String> normalizeAllColumns(Configuration conf,
                                                       ConfProperty confProperty)
    throws SQLException
  {
    String columnList = conf.get(confProperty.toString());
    if ((columnList == null) || (columnList.trim().length() == 0))
    {
      return null;
    }

    final char delim = Default.COLUMNS_DELIM;
    List<String> list;

    try
    {
      list = DBUtils.parseSQLIdentifiers(columnList, delim);
    }
    catch (ParseException e)
    {
      // The raw string and delimiter go into the message, so a bad column list can be traced to
      // its setting.
      throw new SQLException("Failed to parse column-list string " + columnList +
                             " using delimiter " + delim, e);
    }

    ArrayList<String> normalizedName = new ArrayList<String>(list.size());
    for (String str : list)
    {
      normalizedName.add(DBUtils.normalizeSQLName(str));
    }

    return normalizedName;
  }

  /**
   * Get a list of columns from the conf
   *
   * @param conf
   * @return
   */
  static ArrayList<String> getUserMappedColumns(Configuration conf)
    throws SQLException
  {
    return normalizeAllColumns(conf, USER_COLUMNS_MAP);
  }

  /**
   * get a list of column mapping (partitionKey -> partitionValue)
   *
   * @param conf
   * @return
   * @throws SQLException
   */
  static ArrayList<String> getMappedColumns(Configuration conf)
    throws SQLException
  {
    return normalizeAllColumns(conf, COLUMNS_MAP);
  }

  /**
   * get user specify columns
   *
   * @param conf
   * @return
   */
  static ArrayList<String> getUserColumns(Configuration conf)
    throws SQLException
  {
    return normalizeAllColumns(conf, USER_COLUMNS);
  }

  /**
   * get columns
   *
   * @param conf
   * @return
   */
  static ArrayList<String> getColumns(Configuration conf)
    throws SQLException
  {
    return normalizeAllColumns(conf, COLUMNS);
  }

  /**
   * Joins names with COLUMNS_DELIM, each wrapped by enquoteDouble. This is the same delimiter
   * normalizeAllColumns parses, so values written here can be read back by getColumns or
   * getMappedColumns. An empty list yields an empty string, which those getters then return as
   * null.
   */
  private static String getDoubleEnquotedColumnNames(List<String> columns)
  {
    final char delim = Default.COLUMNS_DELIM;

    // The capacity is only a hint: 20 characters plus 3 for two quotes and a delimiter per column.
    // For example, 2 columns start at 46.
    StringBuilder strb = new StringBuilder(columns.size() * (20 + 3));

    boolean first = true;
    for (String colm : columns)
    {
      if (first)
      {
        first = false;
      }
      else
      {
        strb.append(delim);
      }

      strb.append(MiscUtils.enquoteDouble(colm));
    }

    return strb.toString();
  }

  /**
   * set columns
   *
   * @param conf
   * @param columns
   */
  static void setColumns(Configuration conf, List<String> columns)
  {
    // Writes the internal _columns key. USER_COLUMNS is left as the user gave it.
    conf.set(COLUMNS.toString(), getDoubleEnquotedColumnNames(columns));
  }

  /**
   * set mapped columns
   *
   * @param conf
   * @param columns
   */
  static void setMappedColumns(Configuration conf, List<String> columns)
  {
    // Writes the internal _columns.map key. USER_COLUMNS_MAP is left unchanged.
    conf.set(COLUMNS_MAP.toString(), getDoubleEnquotedColumnNames(columns));
  }

  /**
   * get DataPump file type
   *
   * @param conf
   * @return
   */
  static DataPumpType getDataPumpType(Configuration conf)
  {
    return conf.getEnum(DATAPUMP_TYPE.toString(), Default.DATAPUMP_TYPE);
  }

  /**
   * Get user specified (may be prefixed with schema) tablename.
   *
   * @param conf
   * @return
   */
  static String getUserTableName(Configuration conf)
  {
    // Returns the raw user form. getTableName reads the separate normalized key, which stays null
    // until setTableName runs.
    return conf.get(TABLENAME.toString());
  }

  /**
   * get table name not including schema name
   *
   * @param conf
   * @return
   */
  static String getTableName(Configuration conf)
  {
    return conf.get(NORM_TABLENAME.toString());
  }

  /**
   * set table name which should contain schema
   *
   * @param conf
   * @param tableName
   */
  static void setTableName(Configuration conf, String tableName)
  {
    conf.set(NORM_TABLENAME.toString(), tableName);
  }

  /**
   * get schema
   *
   * @param conf
   * @return
   */
  static String getSchema(Configuration conf)
  {
    return conf.get(SCHEMA.toString());
  }

  /**
   * set schema
   *
   * @param conf
   * @param schemaName
   */
  static void setSchema(Configuration conf, String schemaName)
  {
    conf.set(SCHEMA.toString(), schemaName);
  }

  /**
   * get max split
   * @param conf
   * @return
   */
  static int getMaxSplits(Configuration conf)
  {
    // Defaults to 1 split when unset. The required check rejects an unset key before this is
    // normally reached.
    return conf.getInt(MAXSPLITS.toString(), Default.MAXSPLITS);
  }

  /**
   * get grannule size
   * @param conf
   * @return
   */
  static long getGranuleSize(Configuration conf)
  {
    // Defaults to 10 * 1024 * 1000 = 10,240,000.
    return conf.getLong(GRANULE_SIZE.toString(), Default.GRANULE_SIZE);
  }

  /**
   * get session time zone
   * @param conf
   * @return
   */
  static String getSessionTimezone(Configuration conf)
  {
    return conf.get(SESSION_TIMEZONE.toString(), Default.SESSION_TIMEZONE);
  }

  /**
   * get output file basename
   *
   * @param conf
   * @return
   */
  static String getDatapumpBasename(Configuration conf)
  {
    return conf.get(DATAPUMP_BASENAME.toString(), Default.DATAPUMP_BASENAME);
  }

  /**
   * get output extension name
   *
   * @param conf
   * @return
   */
  static String getExtension(Configuration conf)
  {
    return conf.get(DATAPUMP_EXTENSION.toString(), Default.DATAPUMP_EXTENSION);
  }

  /**
   * get data pump output directory
   *
   * @param conf
   * @return
   */
  static String getDatapumpOutputDir(Configuration conf)
  {
    // There is no default; returns null when unset.
    return conf.get(DATAPUMP_OUTPUT.toString());
  }

  /**
   * get where clause
   *
   * @param conf
   * @return
   */
  static String getWhereClause(Configuration conf)
  {
    // Returns null when unset.
    return conf.get(WHERE_CLAUSE.toString());
  }

  public static Collection<String> getLibjars(Configuration conf)
  {
    // The value is split on commas. An unset key gives an empty collection rather than null.
    return conf.getStringCollection(LIBJARS.toString());
  }

  static int getMinFetchSize(Configuration conf)
  {
    return conf.getInt(MIN_FETCHSIZE.toString(), Default.MIN_FETCHSIZE);
  }

  static int getInitialFetchSize(Configuration conf)
  {
    return conf.getInt(INITIAL_FETCHSIZE.toString(), Default.INITIAL_FETCHSIZE);
  }

  static int getMaxFetchSize(Configuration conf)
  {
    return conf.getInt(MAX_FETCHSIZE.toString(), Default.MAX_FETCHSIZE);
  }

  static int getDesireByteFetchSize(Configuration conf)
  {
    return conf.
      getInt(DESIRE_BYTE_FETCHSIZE.toString(), Default.DESIRE_BYTE_FETCHSIZE);
  }

  /**
   * Get Home from the Configuration
   *
   * @param conf
   * @return
   */
  static String getHome(Configuration conf)
  {
    // Returns an empty string rather than null when unset, and never carries surrounding
    // whitespace.
    return conf.get(HOME.toString(), "").trim();
  }

  /**
   * Set Home in the Configuration
   *
   * @param conf
   * @param value
   */
  static void setHome(Configuration conf, String value)
  {
    conf.set(HOME.toString(), value);
  }

  /**
   * conf default value
   */
  static class Default
  {
    static final int INITIAL_FETCHSIZE = 100;
    /**
     * 10 * 1024 * 1000 = 10,240,000. This is computed in int arithmetic, which fits, and then
     * widened to long.
     */
    static final long GRANULE_SIZE = 10 * 1024 * 1000;
    static final int MAXSPLITS = 1;

    /**
     * Shared by parsing in normalizeAllColumns and joining in getDoubleEnquotedColumnNames. Both
     * sides must use the same character.
     */
    static final char COLUMNS_DELIM = ',';
    static final String SESSION_TIMEZONE = "LOCAL";
    static final String DATAPUMP_BASENAME = "dppart";
    static final String DATAPUMP_EXTENSION = ".dmp";

    static final DataPumpType DATAPUMP_TYPE = DataPumpType.FS102;
    static final SplitterType SPLITTER_TYPE = SplitterType.BLOCK_SPLITTER;
    /**
     * 64 * 1024 = 65536 bytes, above the 256-byte floor in checkFetchSizeProperties.
     */
    static final int DESIRE_BYTE_FETCHSIZE = 64 * 1024;
    /**
     * These defaults satisfy min <= INITIAL_FETCHSIZE (100) <= max, which checkFetchSizeProperties
     * requires.
     */
    static final int MIN_FETCHSIZE = 1;
    static final int MAX_FETCHSIZE = 2000;
  }
}
