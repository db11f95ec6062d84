/*
 * Stand-in for the loader library's DataPumpMetadataReader, which is not available here: reads
 * the header of a dump file of this stand-in's format (see FSDataPumpWriter), leaving the stream
 * at the first granule.
 */
package oracle.hadoop.loader.lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DataPumpMetadataReader {
  private final String version;
  private final byte[] metadata;

  public DataPumpMetadataReader(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    if (in.readInt() != FSDataPumpWriter.MAGIC) {
      throw new IOException("Not a dump file");
    }
    version = in.readUTF();
    in.readUTF(); // database version
    in.readUTF(); // character set name
    in.readInt(); // character set id
    in.readUTF(); // port string
    in.readUTF(); // banner
    in.readUTF(); // session time zone
    metadata = new byte[in.readInt()];
    in.readFully(metadata);
  }

  public static String getTableMetadata(InputStream stream) throws IOException {
    return new String(new DataPumpMetadataReader(stream).metadata, StandardCharsets.UTF_8);
  }

  /** FS102 or FS122. */
  public String getVersion() {
    return version;
  }

  public byte[] getTableMetadataSharedBytes() {
    return metadata;
  }

  /** Whether both files hold the same table metadata and, if sameVersion, file version. */
  public boolean equals(DataPumpMetadataReader other, boolean sameVersion) {
    return Arrays.equals(metadata, other.metadata)
           && (!sameVersion || version.equals(other.version));
  }
}
