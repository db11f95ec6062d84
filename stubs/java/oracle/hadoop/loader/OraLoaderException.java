/*
 * Stand-in for the loader library's OraLoaderException, which is not available here.
 */
package oracle.hadoop.loader;

public class OraLoaderException extends Exception {
  private static final long serialVersionUID = 1L;

  public OraLoaderException(String message) {
    super(message);
  }
}
