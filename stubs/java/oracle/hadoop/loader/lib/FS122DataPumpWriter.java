/*
 * Stand-in for the loader library's FS122 dump file writer, which is not available here: each
 * granule is written as it ends, after its int row count and long byte length; an int 0 ends the
 * file.
 */
package oracle.hadoop.loader.lib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import oracle.hadoop.loader.database.ITable;
import oracle.sql.CharacterSet;

public class FS122DataPumpWriter extends FSDataPumpWriter {
  public static final String VERSION = "FS122";

  public FS122DataPumpWriter(boolean trimTrailingNulls, DataOutputStream out, GranuleMaker maker,
                             String dbVersion, CharacterSet characterSet, String metadata,
                             Calendar sessionCalendar, String charsetName, String portString,
                             String banner, ITable table) throws IOException {
    super(VERSION, trimTrailingNulls, out, maker, dbVersion, characterSet, metadata,
          sessionCalendar, charsetName, portString, banner);
  }

  @Override
  void writeGranule(int rows, byte[] data) throws IOException {
    out.writeInt(rows);
    out.writeLong(data.length);
    out.write(data);
  }

  @Override
  void finish() throws IOException {
    out.writeInt(0);
  }
}
