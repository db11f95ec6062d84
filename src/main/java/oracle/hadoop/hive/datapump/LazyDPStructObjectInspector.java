/*
 * Maps each dump-file column to a Hive struct field and turns a row's raw column bytes into Hive
 * Java values only when a field is read. The constructor pairs column i with type info i in a
 * DPField whose id is i, and getStructFieldData uses that id to index the TableRow's column
 * storage, so the columns, the type infos and the row storage must all share one order. Each
 * DPField holds a Java primitive object inspector for its Hive type. getValue picks the conversion
 * by the column's type code and, where one code can become several Hive types, by the Hive
 * category. getStructFieldsDataAsList calls getStructFieldData for every field in turn.
 */
package oracle.hadoop.hive.datapump;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.lib.DPMetadata;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.CHAR;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;

import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.hive.common.type.Timestamp;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.BaseCharTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

/**
 * Struct object inspector over the TableRow that DPSerDe.deserialize returns. A field is a column
 * of the dump file, named in lower case as Hive names columns; its value is made from the
 * column's bytes only when Hive asks for it, as the Java object of the field's Hive type. A NULL
 * column, or one that the reader was not asked to read, gives null.
 */
public class LazyDPStructObjectInspector extends StructObjectInspector {

  /**
   * Kept in column order, so a field's index in this list equals its id; getAllStructFieldRefs
   * hands out this same list.
   */
  private final List<DPField> fields;

  public LazyDPStructObjectInspector(List<DPMetadata.Column> columns, List<TypeInfo> typeInfos) {
    fields = new ArrayList<DPField>(columns.size());
    for (int i = 0; i < columns.size(); i++) {
      // The cast needs every type info to be primitive, or it throws ClassCastException; a
      // typeInfos list shorter than columns throws IndexOutOfBoundsException.
      fields.add(new DPField(i, columns.get(i), (PrimitiveTypeInfo)typeInfos.get(i)));
    }
  }

  private static class DPField implements StructField {
    private final int id;
    private final DPMetadata.Column column;
    private final PrimitiveTypeInfo typeInfo;
    private final ObjectInspector oi;

    DPField(int id, DPMetadata.Column column, PrimitiveTypeInfo typeInfo) {
      this.id = id;
      this.column = column;
      this.typeInfo = typeInfo;
      // The inspector describes the Java objects getValue returns, such as HiveDecimal for a
      // decimal type, so the Hive type given here and the branch taken in getValue must agree.
      this.oi = PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(typeInfo);
    }

    @Override
    public String getFieldName() {
      return column.getName().toLowerCase(Locale.ROOT);
    }

    @Override
    public ObjectInspector getFieldObjectInspector() {
      return oi;
    }

    @Override
    public int getFieldID() {
      return id;
    }

    @Override
    public String getFieldComment() {
      return null;
    }

    /** The Hive value of the column's bytes, by the column's type code as in DPSerDe. */
    Object getValue(byte[] bytes) {
      // A null byte array stands for a NULL or unread column.
      if (bytes == null) {
        return null;
      }
      switch (column.getType()) {
      case 96:
        // With no break, a code-96 column whose Hive type is not CHAR falls through to the VARCHAR
        // branch below.
        if (typeInfo.getPrimitiveCategory() == PrimitiveCategory.CHAR) {
          return new HiveChar(new CHAR(bytes).stringValue(), ((BaseCharTypeInfo)typeInfo).getLength());
        }
        // a CHAR too long for Hive's CHAR is a VARCHAR, as in DPSerDe
      case 1:
        // The cast needs a char or varchar type info; any other Hive type for these codes throws
        // ClassCastException.
        return new HiveVarchar(new CHAR(bytes).stringValue(),
                               ((BaseCharTypeInfo)typeInfo).getLength());
      case 2:
        NUMBER number = new NUMBER(bytes);
        // The Hive category chooses the Java form: INT gives Integer, LONG gives Long, and any
        // other category gives a HiveDecimal built from the exact BigDecimal.
        switch (typeInfo.getPrimitiveCategory()) {
        case INT:
          return number.intValue();
        case LONG:
          return number.longValue();
        default:
          return HiveDecimal.create(number.bigDecimalValue());
        }
      case 12:
      case 180:
        // The LocalDateTime is re-encoded at UTC, so the wall-clock fields are kept as they are.
        // For example, midnight on a given date becomes that midnight's epoch second in UTC, which
        // the zoneless Hive Timestamp prints unchanged, with the nanos carried over from getNano.
        LocalDateTime dateTime = new TIMESTAMP(bytes).toLocalDateTime();
        return Timestamp.ofEpochSecond(dateTime.toEpochSecond(ZoneOffset.UTC), dateTime.getNano());
      case 100:
        return new BINARY_FLOAT(bytes).floatValue();
      case 101:
        return new BINARY_DOUBLE(bytes).doubleValue();
      case 112:
      case 182:
      case 183:
        // These codes are decoded as character bytes into a plain String, whatever the Hive type.
        return new CHAR(bytes).stringValue();
      default: // RAW, ROWID, UROWID, BLOB
        // The same array held in the row is returned; it is not a copy.
        return bytes;
      }
    }
  }

  @Override
  public List<? extends StructField> getAllStructFieldRefs() {
    return fields;
  }

  @Override
  public StructField getStructFieldRef(String fieldName) {
    return ObjectInspectorUtils.getStandardStructFieldRef(fieldName, fields);
  }

  @Override
  public Object getStructFieldData(Object data, StructField fieldRef) {
    // A null row gives null for every field.
    if (data == null) {
      return null;
    }
    DPField field = (DPField)fieldRef;
    // The field id indexes the row's column storage, whose entries are the per-column byte arrays
    // passed to getValue.
    return field.getValue(((TableRow)data).getColumnStorage()[field.getFieldID()]);
  }

  @Override
  public List<Object> getStructFieldsDataAsList(Object data) {
    if (data == null) {
      return null;
    }
    List<Object> values = new ArrayList<Object>(fields.size());
    for (DPField field : fields) {
      values.add(getStructFieldData(data, field));
    }
    return values;
  }

  @Override
  public String getTypeName() {
    return ObjectInspectorUtils.getStandardStructTypeName(this);
  }

  @Override
  public Category getCategory() {
    return Category.STRUCT;
  }
}
