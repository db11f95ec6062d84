/*
 * Stand-in for the loader library's dump file writers, which are not available here. The file
 * format is this stand-in's own: the int MAGIC, the file version (FS102 or FS122), the database
 * version, character set name and id, port string, banner and session time zone, the table
 * metadata (int length, UTF-8 text), then the rows in granules; each subclass lays the granules
 * out in its own way. A row is an int count of the columns written (trailing NULL columns left
 * out when trimTrailingNulls) and, for each, an int length (-1 for NULL) and its bytes.
 */
package oracle.hadoop.loader.lib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import oracle.sql.CharacterSet;

public abstract class FSDataPumpWriter {
  static final int MAGIC = 0x44505346;

  private final boolean trimTrailingNulls;
  private final GranuleMaker maker;
  protected final DataOutputStream out;
  private final ByteArrayOutputStream granule = new ByteArrayOutputStream();
  private final DataOutputStream granuleOut = new DataOutputStream(granule);
  private final ByteArrayOutputStream row = new ByteArrayOutputStream();
  private final DataOutputStream rowOut = new DataOutputStream(row);
  private int granuleRows = 0;

  FSDataPumpWriter(String version, boolean trimTrailingNulls, DataOutputStream out,
                   GranuleMaker maker, String dbVersion, CharacterSet characterSet,
                   String metadata, Calendar sessionCalendar, String charsetName,
                   String portString, String banner) throws IOException {
    this.trimTrailingNulls = trimTrailingNulls;
    this.out = out;
    this.maker = maker;
    out.writeInt(MAGIC);
    out.writeUTF(version);
    out.writeUTF(dbVersion);
    out.writeUTF(charsetName);
    out.writeInt(characterSet.getOracleId());
    out.writeUTF(portString);
    out.writeUTF(banner);
    out.writeUTF(sessionCalendar.getTimeZone().getID());
    byte[] metadataBytes = metadata.getBytes(StandardCharsets.UTF_8);
    out.writeInt(metadataBytes.length);
    out.write(metadataBytes);
  }

  public void write(byte[][] columns) throws IOException {
    int count = columns.length;
    while (trimTrailingNulls && count > 0 && columns[count - 1] == null) {
      count--;
    }
    row.reset();
    rowOut.writeInt(count);
    for (int i = 0; i < count; i++) {
      rowOut.writeInt(columns[i] == null ? -1 : columns[i].length);
      if (columns[i] != null) {
        rowOut.write(columns[i]);
      }
    }
    if (maker.startsNewGranule(granule.size(), row.size())) {
      endGranule();
    }
    row.writeTo(granuleOut);
    granuleRows++;
  }

  private void endGranule() throws IOException {
    writeGranule(granuleRows, granule.toByteArray());
    granule.reset();
    granuleRows = 0;
  }

  /** Lays out one granule of rows. */
  abstract void writeGranule(int rows, byte[] data) throws IOException;

  /** Ends the file after the last granule. */
  abstract void finish() throws IOException;

  public void close(boolean closeOutputStream, Runnable progress) throws IOException {
    if (granuleRows > 0) {
      endGranule();
      progress.run();
    }
    finish();
    progress.run();
    if (closeOutputStream) {
      out.close();
    } else {
      out.flush();
    }
  }
}
