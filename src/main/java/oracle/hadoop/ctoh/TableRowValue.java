/*
 * Wraps a TableRow and its DBContext as the value that each record carries, together with a flag
 * for the empty-split case. It also keeps a running count of the bytes stored since the last
 * reset. The setters write column data into the TableRow and return the size of what was stored,
 * so the record reader can size its fetches.
 */
package oracle.hadoop.ctoh;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.TableRow;
import oracle.sql.Datum;

class TableRowValue {
    private DBContext dbContext;
    private TableRow tableRow;
    private boolean zeroRowCountSpecialCondition;
    /**
     * Only setBytes, and setDatumBytes through it, add to this count.
     */
    private long byteCountFromReset = 0l;

    TableRowValue(DBContext dbContext, TableRow tableRow,
                  boolean zeroRowCountSpecialCondition) {
        this.dbContext = dbContext;
        this.tableRow = tableRow;
        this.zeroRowCountSpecialCondition = zeroRowCountSpecialCondition;
    }

    TableRowValue(DBContext dbContext, TableRow tableRow) {
        this(dbContext, tableRow, false);
    }

    DBContext getDBContext() {
        return dbContext;
    }

    TableRow getTableRow() {
        return tableRow;
    }

    boolean isZeroRowCount() {
        return zeroRowCountSpecialCondition;
    }

    void setZeroRowCount(boolean flag) {
        zeroRowCountSpecialCondition = flag;
    }

    /**
     * A null array is stored as null and counts as 0 bytes.
     */
    int setBytes(int index, byte[] bytes) {
        tableRow.setSharedBytes(index, bytes);

        int byteLength = 0;
        if (bytes != null)
            byteLength = bytes.length;
        byteCountFromReset += byteLength;

        return byteLength;
    }

    /**
     * Returns the table row's size for the column, but does not add to byteCountFromReset.
     */
    int setColumnValue(int index, InputField inputField)
    throws OraLoaderException {
        tableRow.setColumnValue(index, inputField);
        return tableRow.getColumnSize(index);
    }

    /**
     * A null datum becomes a null column through setBytes.
     */
    int setDatumBytes(int index, Datum datum) {
        return setBytes(index, null == datum ? null : datum.shareBytes());
    }

    byte[][] getColumnStorage() {
        return tableRow.getColumnStorage();
    }

    /**
     * Called before each row so getByteCount covers that row alone.
     */
    void resetByteCount() {
        byteCountFromReset = 0l;
    }

    long getByteCount() {
        return byteCountFromReset;
    }

    String getDPMetadata() {
        return tableRow.getTable().getDPMetadata();
    }

    ITable getTable() {
        return tableRow.getTable();
    }
}
