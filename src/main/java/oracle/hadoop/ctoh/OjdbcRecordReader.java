/*
 * Reads the rows of one DBInputSplit through a cluster connection and exposes each row as a single
 * reused TableRowValue under a NullWritable key. initialize opens the connection, fetches an
 * approximate table row count for progress, and runs the split's query at the split's SCN with its
 * bindings. It then builds the table description and per-column types from the result set
 * metadata. nextKeyValue copies each row's columns into the value and resizes the JDBC fetch size
 * toward a byte target as rows arrive. An empty split still yields one value, flagged as zero
 * rows. close releases the result set and connection.
 */
package oracle.hadoop.ctoh;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.ctoh.split.DBInputSplit;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.database.TableRowBuilder;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleResultSetMetaData;
import oracle.jdbc.internal.OracleStatement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

class OjdbcRecordReader extends RecordReader<NullWritable, TableRowValue> {
    private static final Log LOG = LogFactory.getLog(OjdbcRecordReader.class);

    private Connection conn;

    private OracleResultSet ors;

    /**
     * Column count from the result set metadata; stays -1 until initialize succeeds.
     */
    private int columnLength = -1;
    private TableRowValue value;
    private Map<String, String> oldNametoNew;

    /**
     * Starts true so getProgress reports a fraction rather than 1.0 before the first nextKeyValue
     * call.
     */
    private boolean nextAvailable = true;
    private long rowCount = 0l;
    /**
     * Filled from the table's columns in order; it must have at least columnLength entries,
     * because nextKeyValueInner indexes it by result set position.
     */
    private int[] columnType;

    /**
     * Set once the single zero-row value has been returned, so the next nextKeyValue call ends the
     * split.
     */
    private boolean countZeroRowSpecialCondition = false;

    /**
     * Running row count at which the fetch size is next recalculated, not a fetch size itself.
     */
    private long nextSetFetchSize;

    /**
     * Sum of the per-row byte counts reported by the value since initialize.
     */
    private long totalByteRead;

    /**
     * Denominator for getProgress; getProgress raises it when the real row count passes it.
     */
    private long approxTableRowCount;

    private final int minFetchSize;
    private final double desireByteFetchSize;
    private final int maxFetchSize;

    OjdbcRecordReader(Configuration conf) {
        desireByteFetchSize = ConfProperty.getDesireByteFetchSize(conf);
        minFetchSize = ConfProperty.getMinFetchSize(conf);
        maxFetchSize = ConfProperty.getMaxFetchSize(conf);
    }

    /**
     * columnType[i] receives the data type of the table's i-th column.
     */
    private void setColumnType(ITable table) {
        List<IColumn> columnList = table.getColumns();
        columnType = new int[columnList.size()];

        int i = 0;
        for (IColumn column : columnList)
            columnType[i++] = column.getDataType();
    }

    private OracleResultSet getOracleResultSetandMapColumn(DBInputSplit split,
                                                      TaskAttemptContext context)
    throws SQLException {
        Configuration conf = context.getConfiguration();

        ArrayList<String> columns = ConfProperty.getColumns(conf);
        // Both a null and an empty column list are rejected before any query runs.
        if (columns == null || columns.size() == 0) {
            throw new SQLException("Table Columns Not Specified");
        }

        /* Get Mapped Columns */
        ArrayList<String> newColms = ConfProperty.getMappedColumns(conf);
        // Without mapped names the map stays null, and getTable receives null as the mapping.
        if (newColms == null) {
            oldNametoNew = null;
        } else {
            oldNametoNew = new HashMap<String,String>(columns.size()*2);
            // Pairs names by position, e.g. columns [A, B] with mapped [X, Y] gives {A=X, B=Y};
            // the mapped list must not be longer than the column list, or columns.get throws.
            for (int i = 0; i < newColms.size(); i++)
                oldNametoNew.put(columns.get(i), newColms.get(i));
        }

        String query = split.getQuery();
        if (LOG.isInfoEnabled())
            LOG.info("Query for Split: " + query);

        String[] bindings = split.getBindings();
        if (bindings != null) {
            if (LOG.isInfoEnabled())
                LOG.info("bindings Length="+bindings.length);
        } else {
            if (LOG.isInfoEnabled())
                LOG.info("Bindings is null");
        }

        PreparedStatement pstmt = conn.prepareStatement(query);

        // Initial FetchSize
        int initialFetchSize = ConfProperty.getInitialFetchSize(context.getConfiguration());
        // The initial fetch size is also the first threshold: with 100, the size is recalculated
        // right after row 100 is read.
        pstmt.setFetchSize(initialFetchSize);
        this.nextSetFetchSize = initialFetchSize;

        long scn = split.getSCN();
        // -1 means the split has no SCN, which is rejected, so every split must carry one for the
        // statement to read as of that SCN.
        if (scn != -1l)
            pstmt.unwrap(OracleStatement.class).setSnapshotSCN(scn);
        else
            throw new SQLException("Invalid SCN: " + split);

        if (bindings !=null) {
            // JDBC parameters are 1-based, so bindings[i-1] fills placeholder i; every binding is
            // a String passed through setObject.
            for (int i = 1; i <= bindings.length; i++) {
                  pstmt.setObject(i, bindings[i-1]);
            }
        }

        return (OracleResultSet) pstmt.executeQuery();

    }

    public NullWritable getCurrentKey()
        throws IOException, InterruptedException {
        return NullWritable.get();
    }

    /**
     * Returns the same object on every call; its contents are overwritten by the next
     * nextKeyValue.
     */
    public TableRowValue getCurrentValue()
        throws IOException, InterruptedException {
        return value;
    }

    public void initialize(InputSplit inputSplit,
                           TaskAttemptContext context)
        throws IOException, InterruptedException {
            // Throws ClassCastException for any split that is not a DBInputSplit.
            DBInputSplit split = (DBInputSplit) inputSplit;
        Configuration conf = context.getConfiguration();

        String schema = ConfProperty.getSchema(conf);
        String tableName = ConfProperty.getTableName(conf);
        // Counters are reset because fetch sizing and progress depend on them starting from zero
        // for this split.
        rowCount = 0l;
        totalByteRead = 0l;

        try {
            conn = ConnectionUtil.getClusterConnection(context);

            // The row estimate comes from the same cluster connection that runs the split query.
            approxTableRowCount = DatabaseUtil.getApproxTableNumRows(conn, schema, tableName);

            ors = getOracleResultSetandMapColumn(split, context);
            OracleResultSetMetaData orsmd = (OracleResultSetMetaData)ors.getMetaData();

            columnLength = orsmd.getColumnCount();
            if (LOG.isInfoEnabled())
                LOG.info("ColumnCount="+columnLength);

            // Get MetaData
            if (LOG.isInfoEnabled())
                LOG.info("Using DB Metadata to get Datapump Metadata");

            DBMetadata dbmd = new DBMetadata(conn, schema, tableName);
            DBContext dbContext = DatabaseUtil.getDBContext(context.getConfiguration(), dbmd);
            if (LOG.isDebugEnabled()) {
                Properties prop = dbmd.getDBProps();
                for (Map.Entry<Object, Object> keyValue : prop.entrySet()) {
                    LOG.debug("Key: " + keyValue.getKey() +
                              " Value: " + keyValue.getValue());
                }
            }

            // The table is described from database metadata, the query's result set metadata and
            // the optional name mapping; its column order drives columnType.
            ITable table = DatabaseUtil.getTable(dbContext, dbmd, orsmd, oldNametoNew);
            setColumnType(table);
            TableRow tableRow = new TableRowBuilder(dbContext, table).createTableRow();
            // The value is created once per split and reused for every row.
            value = new TableRowValue(dbContext, tableRow);

        } catch (Exception e) {
            throw new IOException("Failed to get ResultSet due to " + e.getMessage(), e);
        }
    }

    /**
     * After the zero-row value has been served, the split ends at once without touching the result
     * set again.
     */
    public boolean nextKeyValue() throws IOException, InterruptedException {
        // Special Condition
        if (countZeroRowSpecialCondition) {
            nextAvailable = false;
            return false;
        }

        nextAvailable = nextKeyValueInner();
        return nextAvailable;
    }

    private boolean nextKeyValueInner() throws IOException, InterruptedException {
        try {
            boolean next = ors.next();

            // Special condition where no row is selected: one value flagged as zero rows
            if (!next && rowCount == 0l) {
                // For an empty split the first call returns true with this flagged value and no
                // column data set; the second call returns false through
                // countZeroRowSpecialCondition.
                value.setZeroRowCount(true);
                countZeroRowSpecialCondition = true;
                return true;
            }
            if (!next) return false;

            rowCount++;
            // Resetting first makes getByteCount cover only this row's columns.
            value.resetByteCount();

            // Value columns are 0-based and result set columns are 1-based, hence i+1 in each
            // getter.
            for (int i = 0; i < columnLength; i++) {
                if (columnType[i] == 113) { // BLOB
                    byte[] bytes = ors.getBytes(i+1);
                    value.setBytes(i, bytes);
                } else if (columnType[i] == 112) { // CLOB
                    // CLOB text goes through InputField and setColumnValue, which does not add to
                    // the value's byte count, so only BLOB and datum bytes feed the fetch-size
                    // estimate.
                    String clobString = ors.getString(i+1);
                    InputField inputField = new InputField();
                    inputField.setString(clobString);
                    value.setColumnValue(i, inputField);
                } else {
                    // All other types are stored as the datum's raw bytes; a SQL NULL gives a null
                    // datum, stored as null and counted as 0 bytes.
                    value.setDatumBytes(i, ors.getOracleObject(i+1));
                }
            }

            totalByteRead += value.getByteCount();

            // Set FetchSize when previous set FetchSize is reached
            if (rowCount == nextSetFetchSize) {
                int fetchSize = getNextRowFetchSize();

                if (LOG.isDebugEnabled())
                    LOG.debug("FetchSize for ResultSet: " + fetchSize);

                ors.setFetchSize(fetchSize);
                nextSetFetchSize += fetchSize;
            }
            return true;

        } catch (SQLException e) {
            throw new IOException("Failed to get next row through OracleResultSet due to "
                                  + e.getMessage(), e);
        } catch (OraLoaderException e) {
            throw new IOException("Failed to parse String for CLOB due to "
                                  + e.getMessage(), e);
        }
    }

    /**
     * Chooses the number of rows expected to fill desireByteFetchSize bytes, clamped to the range
     * minFetchSize to maxFetchSize.
     */
    private int getNextRowFetchSize() {
        // Guards the division below when neither a threshold nor any bytes exist.
        if (nextSetFetchSize == 0 && totalByteRead == 0)
            throw new IllegalStateException("Both FetchSize and BytesRead are 0");

        // Buffer size is zero when bytesRead=0. So returning maxFetchSize is appropriate
        if (nextSetFetchSize != 0 && totalByteRead == 0)
            return maxFetchSize;

        // Example: a target of 1,000,000 bytes after 100 rows totalling 50,000 bytes (500 bytes
        // per row) gives 2000 rows before clamping.
        double fetchSizeDouble = desireByteFetchSize*rowCount/totalByteRead;
        if (fetchSizeDouble > maxFetchSize)
            return maxFetchSize;
        if (fetchSizeDouble < minFetchSize)
            return minFetchSize;

        // The cast truncates any fraction.
        return (int) fetchSizeDouble;
    }

    /**
     * Attempts both closes even if the first fails; if both fail, the connection error replaces
     * the result set error.
     */
    public void close()
        throws IOException {
        IOException ioe = null;

        if (LOG.isInfoEnabled())
            LOG.info("Number of Rows Read="+rowCount);

        try {
            if (ors != null) {
                ors.close();
                // Nulling the fields makes a repeated close skip the already closed resources.
                ors = null;
            }
        } catch (SQLException e) {
            ioe = new IOException("Failed to close OracleResultSet due to " +
                                  e.getMessage(), e);
        }

        try {
            if (conn != null) {
                conn.close();
                conn = null;
            }
        } catch (SQLException e) {
            ioe = new IOException("Failed to close OJDBC Connection due to " +
                                  e.getMessage(), e);
        }

        if (null != ioe) throw ioe;
    }

    public float getProgress() {
        // Reports completion once nextKeyValue has returned false.
        if (!nextAvailable) return 1.0f;

        // if rowCount > approxTableRowCount then approxTableRowCount is incorrect.
        // Make 2*rowCount consider as approxTableRowCount
        if (rowCount > approxTableRowCount)
            approxTableRowCount = 2*rowCount;

        return (float) rowCount/approxTableRowCount;
    }
}
