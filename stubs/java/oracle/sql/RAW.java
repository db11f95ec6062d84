/*
 * Stand-in for the driver's oracle.sql.RAW: binary data, held as it is.
 */
package oracle.sql;

public class RAW extends Datum {
  public RAW(byte[] bytes) {
    super(bytes);
  }
}
