/*
 * Stand-in for the loader library's DPMetadata, which is not available here: parses the table
 * metadata text that TableBuilder writes.
 */
package oracle.hadoop.loader.lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DPMetadata {
  private final List<Column> columns = new ArrayList<Column>();

  private DPMetadata() {
  }

  public static DPMetadata createDPMetadata(String metadata) throws IOException {
    DPMetadata dpMetadata = new DPMetadata();
    for (String line : metadata.split("\n")) {
      String[] fields = line.split("\t", 8);
      if (fields[0].equals("COLUMN") && fields.length == 8) {
        try {
          dpMetadata.columns.add(new Column(fields[7], Integer.parseInt(fields[1]),
                                            Integer.parseInt(fields[3]),
                                            Integer.parseInt(fields[4]),
                                            Integer.parseInt(fields[5])));
        } catch (NumberFormatException e) {
          throw new IOException("Invalid column metadata: " + line, e);
        }
      } else if (!fields[0].equals("TABLE")) {
        throw new IOException("Invalid table metadata: " + line);
      }
    }
    return dpMetadata;
  }

  public List<Column> getColumns() {
    return columns;
  }

  public static class Column {
    private final String name;
    private final int type;
    private final int charLength;
    private final int precision;
    private final int scale;

    Column(String name, int type, int charLength, int precision, int scale) {
      this.name = name;
      this.type = type;
      this.charLength = charLength;
      this.precision = precision;
      this.scale = scale;
    }

    public String getName() {
      return name;
    }

    public int getType() {
      return type;
    }

    public int getCharLength() {
      return charLength;
    }

    public int getPrecision() {
      return precision;
    }

    public int getScale() {
      return scale;
    }
  }
}
