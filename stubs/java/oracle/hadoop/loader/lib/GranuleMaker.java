/*
 * Stand-in for the loader library's GranuleMaker, which is not available here: decides where the
 * rows of a dump file are cut into granules.
 */
package oracle.hadoop.loader.lib;

public interface GranuleMaker {
  /** Whether a row of rowSize bytes starts a new granule after granuleSize bytes of rows. */
  boolean startsNewGranule(long granuleSize, long rowSize);
}
