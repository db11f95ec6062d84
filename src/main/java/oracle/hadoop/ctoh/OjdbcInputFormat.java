/*
 * Hadoop InputFormat that reads rows of one database table as NullWritable keys and TableRowValue
 * values. getSplits reads the columns, schema, table, where clause and maximum split count from
 * the Configuration and opens a client connection. It hands them all to one of four split
 * factories, chosen by the configured splitter type. Each record reader is built from the
 * configuration alone and gets its split later through initialize.
 */
package oracle.hadoop.ctoh;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.ctoh.split.BlockSplitFactory;
import oracle.hadoop.ctoh.split.PartitionSplitFactory;
import oracle.hadoop.ctoh.split.RowSplitFactory;
import oracle.hadoop.ctoh.split.SingleSplitFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/*
 * Produces <NullWritable, TableRowValue> <K,V> records.
 */
class OjdbcInputFormat extends InputFormat<NullWritable, TableRowValue> {
    private static final Log LOG = LogFactory.getLog(OjdbcInputFormat.class);

    /**
     * The split is not used here; the framework passes it to the reader's initialize call.
     */
    public RecordReader<NullWritable, TableRowValue>
    createRecordReader(InputSplit split, TaskAttemptContext context)
    throws IOException, InterruptedException {
        return new OjdbcRecordReader(context.getConfiguration());
    }

    /*
     * Compute splits based on the configured splitter type
     */
    public List<InputSplit> getSplits(JobContext context)
        throws IOException {
        Configuration conf = context.getConfiguration();

        ArrayList<String> columns;
        try {
            // getSplits may throw only IOException, so the SQLException from reading column names
            // is wrapped.
            columns = ConfProperty.getColumns(conf);
        } catch (SQLException e) {
            throw new IOException("Failed to get column names", e);
        }

        String schemaName = ConfProperty.getSchema(conf);
        String tableName = ConfProperty.getTableName(conf);
        // dop holds the configured maximum split count and is passed unchanged as the last
        // argument to whichever factory is chosen.
        int dop = ConfProperty.getMaxSplits(conf);

        // try-with-resources closes this connection as soon as the chosen factory returns or
        // throws, so the splits cannot keep using it.
        try (Connection conn = ConnectionUtil.getClientConnection(context)) {
            String whereClause = ConfProperty.getWhereClause(conf);
            ConfProperty.SplitterType splitterType = ConfProperty.getSplitterType(conf);
            // All four factories take identical arguments; only the way each divides the table
            // differs.
            switch (splitterType) {
                case BLOCK_SPLITTER:
                    return BlockSplitFactory.getDBInputSplit(conn, schemaName,
                                                         tableName, columns,
                                                         whereClause, dop);
                case ROW_SPLITTER:
                    return RowSplitFactory.getDBInputSplit(conn, schemaName,
                                                         tableName, columns,
                                                         whereClause, dop);
                case PARTITION_SPLITTER:
                    return PartitionSplitFactory.getDBInputSplit(conn, schemaName,
                                                        tableName, columns,
                                                        whereClause, dop);
                case SINGLE_SPLITTER:
                    return SingleSplitFactory.getDBInputSplit(conn, schemaName,
                                                         tableName, columns,
                                                         whereClause, dop);
                // Reached for any SplitterType constant that has no case above.
                default:
                    throw new IOException("Unimplemented splitter type " +
                                          splitterType);
            }

        } catch (Exception e) {
            // This catch also wraps the IOException from the default branch, giving for example
            // "Failed to get Splits due to Unimplemented splitter type X".
            throw new IOException("Failed to get Splits due to " + e.getMessage(),
                                  e);
        }
    }
}
