/*
 * Stand-in for the driver's oracle.jdbc.OracleTypes: the SQL type codes that the project names.
 */
package oracle.jdbc;

public final class OracleTypes {
  /** Out parameter type of a cursor (a result set handed back by a call). */
  public static final int CURSOR = -10;

  private OracleTypes() {
  }
}
