/*
 * Gives Hive a read-only view of DataPump files. initialize reads the table metadata XML from the
 * first visible file in the table location and turns it into an object inspector. deserialize just
 * returns the TableRow carried by a DPRowWritable. createHiveColumnTypeInfos maps each Oracle
 * column type code to a Hive TypeInfo, and the resulting inspectors are cached in a static map
 * keyed by the schema XML. serialize always throws.
 */
package oracle.hadoop.hive.datapump;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import oracle.hadoop.loader.lib.DPMetadata;
import oracle.hadoop.loader.lib.DataPumpMetadataReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeStats;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.StringUtils;

/**
 * Oracle DataPump (DP) Hive SerDe.
 *
 */
public class DPSerDe extends AbstractSerDe {

  /**
   * For type code 2, a column with this scale becomes decimal(38,18) for any precision of zero or
   * more.
   */
  static final int MAXSB1MINVAL = -127;
  private static final String CLASS_NAME = DPSerDe.class.getName();
  public static final Log LOG = LogFactory.getLog(CLASS_NAME);
  private String schemaXml;
  private ObjectInspector oi;

  public static final String getProductVersion() {
    return "5.1.2";
  }

  /**
   * Rejects null paths and names starting with '_' or '.'. An empty name gives char 0, which
   * passes the filter.
   */
  private static final PathFilter hiddenFileFilter = new PathFilter() {
    @Override
    public boolean accept(Path p) {
      if (null == p) {
        return false;
      }
      if (null != p.getName()) {
        char firstChar = p.getName().isEmpty() ? (char)0 : p.getName().charAt(0);
        return firstChar != '_' && firstChar != '.';
      }
      return false;
    }
  };

  @Override
  public void initialize(Configuration conf, Properties tbl, Properties partitionProperties)
    throws SerDeException {

    // A second call on the same instance keeps the first inspector and does not read any file
    // again.
    if (oi != null) {
      log("return, obj inspector already initialized");
      return;
    }

    final String LOCATION_PROP = "location"; // input location path
    // Only logs; the schema read below replaces the earlier one.
    if (schemaXml != null) {
      log("Warning overwriting schema already initialized.....");
    }

    FileSystem fs = null;
    FSDataInputStream fsdis = null;

    // Determine schema
    String locationValue = tbl.getProperty(LOCATION_PROP);
    // getStrings splits the property on commas, and only the first path is read.
    String[] locationDir = StringUtils.getStrings(locationValue);
    if (locationDir == null || locationDir.length == 0) {
      throw new SerDeException("No datapump files found in location dir: " + locationValue);
    }

    Path locDirPath = new Path(locationDir[0]);
    try {
      fs = locDirPath.getFileSystem(conf);
      // Hidden files (names starting with '_' or '.') are filtered out
      FileStatus[] datapumpFiles = fs.listStatus(locDirPath, hiddenFileFilter);
      // This SerDeException is not caught by the IOException handler below. It leaves directly,
      // after the finally block closes nothing.
      if (datapumpFiles.length == 0) {
        throw new SerDeException("Empty location directory, cannot determine table structure");

      }
      // datapump metadata should be the same for all files, grab the first file only
      FileStatus pStatus = datapumpFiles[0];
      // Opened here and closed in finally, even when reading or parsing the metadata fails.
      fsdis = fs.open(pStatus.getPath());
      schemaXml = DataPumpMetadataReader.getTableMetadata(fsdis);
      // Goes through the static cache, so identical schema XML reuses an existing inspector.
      oi = getObjectInspector(schemaXml);

    } catch (IOException e) {
      throw new SerDeException(e);
    } finally {
      // A failure on close is ignored so it cannot hide an exception already in flight.
      try {
        if (fsdis != null) {
          fsdis.close();
        }
      } catch (IOException e) {
        // close quietly
      }
    }

  }

  private static void log(String msg) {
    LOG.info(msg);
  }

  @Override
  public Object deserialize(Writable writable) throws SerDeException {
    // The returned TableRow is the reader's reused instance, so it holds this row's values only
    // until the next call to next.
    DPRowWritable dpwritable = (DPRowWritable)writable;
    return dpwritable.getTableRow();
  }

  @Override
  public ObjectInspector getObjectInspector() throws SerDeException {
    return oi;
  }

  @Override
  public SerDeStats getSerDeStats() {
    return null; // statistics not implemented
  }

  @Override
  public Class<? extends Writable> getSerializedClass() {
    return DPRowWritable.class;
  }

  @Override
  public Writable serialize(Object obj, ObjectInspector objInspector) throws SerDeException {
    throw new SerDeException("serialize not supported");
  }

  // Maps Oracle column type codes to hive types
  private static List<TypeInfo> createHiveColumnTypeInfos(List<DPMetadata.Column> dpMetadataColumns) throws SerDeException {

    // An empty column list is rejected, so any inspector built here has at least one field.
    if (dpMetadataColumns == null || dpMetadataColumns.isEmpty()) {
      throw new SerDeException("Cannot generate hive column type infos from null or empty metadata column list");
    }

    List<TypeInfo> colTypeInfos = new ArrayList<TypeInfo>();

    // One TypeInfo is appended per column, in order, so entry i matches column i. An unsupported
    // code aborts the whole mapping.
    for (DPMetadata.Column col : dpMetadataColumns) {
      int colType = col.getType();
      switch (colType) {
      case 1:
        colTypeInfos.add(TypeInfoFactory.getVarcharTypeInfo(col.getCharLength()));
        break;
      case 2:
        // Precision 5 with scale 0 gives int, precision 12 gives bigint, precision 25 gives
        // decimal(25,0), and precision 0 gives decimal(38,0). Scale -127 gives decimal(38,18).
        if (col.getScale() == 0 || col.getScale() == MAXSB1MINVAL) {
          if (col.getPrecision() > 0 && col.getScale() == MAXSB1MINVAL) {
            colTypeInfos.add(new DecimalTypeInfo(38, 18));
          } else if (col.getPrecision() == 0 && col.getScale() == MAXSB1MINVAL) {
            colTypeInfos.add(new DecimalTypeInfo(38, 18));
          } else if (col.getPrecision() == 0) { // an integer of unspecified precision: 38 digits
            colTypeInfos.add(new DecimalTypeInfo(38, 0));
          } else if (col.getPrecision() < 10) { // 9 digits fits in a signed 4 byte int
            colTypeInfos.add(TypeInfoFactory.intTypeInfo);
          } else if (col.getPrecision() < 19) { // 18 digits can fit in a signed 8 byte long
            colTypeInfos.add(TypeInfoFactory.longTypeInfo);
          } else { // precision is large
            colTypeInfos.add(new DecimalTypeInfo(col.getPrecision(), 0));
          }
        } else {
          // Any other scale keeps the column's own precision and scale; for example, precision 10
          // with scale 2 gives decimal(10,2).
          colTypeInfos.add(new DecimalTypeInfo(col.getPrecision(), col.getScale()));
        }
        break;
      // Codes 12 and 180 both become timestamp.
      case 12:
        colTypeInfos.add(TypeInfoFactory.timestampTypeInfo);
        break;
      // Codes 23, 69, 208 and 113 all become binary.
      case 23:
        colTypeInfos.add(TypeInfoFactory.binaryTypeInfo);
        break;
      case 69:
      case 208:
        colTypeInfos.add(TypeInfoFactory.binaryTypeInfo);
        break;
      case 96:
        // a CHAR longer than Hive's longest CHAR is read as a VARCHAR
        colTypeInfos.add(col.getCharLength() > HiveChar.MAX_CHAR_LENGTH
                         ? TypeInfoFactory.getVarcharTypeInfo(col.getCharLength())
                         : TypeInfoFactory.getCharTypeInfo(col.getCharLength()));
        break;
      case 100:
        colTypeInfos.add(TypeInfoFactory.floatTypeInfo);
        break;
      case 101:
        colTypeInfos.add(TypeInfoFactory.doubleTypeInfo);
        break;
      // Codes 112, 182 and 183 are read as unbounded strings.
      case 112:
      case 182:
      case 183:
        colTypeInfos.add(TypeInfoFactory.stringTypeInfo);
        break;
      case 113:
        colTypeInfos.add(TypeInfoFactory.binaryTypeInfo);
        break;
      case 180:
        colTypeInfos.add(TypeInfoFactory.timestampTypeInfo);
        break;
      default:
        throw new SerDeException("Unsupported oracle column type " + colType);
      }
    }
    return colTypeInfos;
  }

  /**
   * Shared by every instance in the JVM, never evicted, and keyed by the full schema XML text.
   */
  private static ConcurrentHashMap<String, LazyDPStructObjectInspector> lazyDPStructObjectInspectorCache = new ConcurrentHashMap<String, LazyDPStructObjectInspector>();

  private static ObjectInspector getObjectInspector(String schemaXml) throws SerDeException {
    // Check-then-create without a lock. Two threads may both build an inspector, but putIfAbsent
    // below makes them return the same one.
    LazyDPStructObjectInspector oi = lazyDPStructObjectInspectorCache.get(schemaXml);
    if (null == oi) {
      // Parse schema
      List<DPMetadata.Column> dpMetaCols = null;
      try {
        dpMetaCols = DPMetadata.createDPMetadata(schemaXml).getColumns();
      } catch (IOException e) {
        throw new SerDeException(e);
      }

      // Build hive TypeInfos
      List<TypeInfo> hiveColumnTypeInfos = createHiveColumnTypeInfos(dpMetaCols);
      // Guards that the mapping produced exactly one type per metadata column.
      if (dpMetaCols.size() != hiveColumnTypeInfos.size()) {
        throw new SerDeException("Internal error: metadata cols size != hiveColumnTypeInfos size");
      }

      oi = new LazyDPStructObjectInspector(dpMetaCols, hiveColumnTypeInfos);
      LazyDPStructObjectInspector previousValue = lazyDPStructObjectInspectorCache.putIfAbsent(schemaXml, oi);
      // Another thread stored an inspector first; using that one keeps a single inspector per
      // schema.
      if (previousValue != null) {
        oi = previousValue;
      }
    }
    return oi;
  }
}
