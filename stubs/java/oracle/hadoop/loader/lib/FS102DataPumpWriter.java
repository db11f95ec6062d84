/*
 * Stand-in for the loader library's FS102 dump file writer, which is not available here: the
 * granules go to the temp file first, since the file holds their directory (int count, then int
 * rows and long byte length of each) before them; close() writes the directory, copies the
 * granules after it and deletes the temp file.
 */
package oracle.hadoop.loader.lib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import oracle.hadoop.loader.database.ITable;
import oracle.sql.CharacterSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

public class FS102DataPumpWriter extends FSDataPumpWriter {
  public static final String VERSION = "FS102";

  private final FileSystem tmpFS;
  private final Path tmpFile;
  private final DataOutputStream tmpOut;
  private final List<long[]> directory = new ArrayList<long[]>();

  public FS102DataPumpWriter(boolean trimTrailingNulls, DataOutputStream out, Configuration conf,
                             Path tmpFile, GranuleMaker maker, String dbVersion,
                             CharacterSet characterSet, String metadata,
                             Calendar sessionCalendar, String charsetName, String portString,
                             String banner, ITable table) throws IOException {
    super(VERSION, trimTrailingNulls, out, maker, dbVersion, characterSet, metadata,
          sessionCalendar, charsetName, portString, banner);
    this.tmpFile = tmpFile;
    this.tmpFS = tmpFile.getFileSystem(conf);
    this.tmpOut = tmpFS.create(tmpFile, false);
  }

  @Override
  void writeGranule(int rows, byte[] data) throws IOException {
    tmpOut.write(data);
    directory.add(new long[] {rows, data.length});
  }

  @Override
  void finish() throws IOException {
    tmpOut.close();
    out.writeInt(directory.size());
    for (long[] granule : directory) {
      out.writeInt((int) granule[0]);
      out.writeLong(granule[1]);
    }
    try (InputStream in = tmpFS.open(tmpFile)) {
      IOUtils.copyBytes(in, out, 64 * 1024, false);
    }
    tmpFS.delete(tmpFile, false);
  }
}
