/*
 * Stand-in for the loader library's MaxSizeGranuleMaker, which is not available here: granules
 * of at most the given number of bytes, but for a single row that is larger.
 */
package oracle.hadoop.loader.lib;

public class MaxSizeGranuleMaker implements GranuleMaker {
  private final long maxGranuleSize;

  public MaxSizeGranuleMaker(long maxGranuleSize) {
    this.maxGranuleSize = maxGranuleSize;
  }

  @Override
  public boolean startsNewGranule(long granuleSize, long rowSize) {
    return granuleSize > 0 && granuleSize + rowSize > maxGranuleSize;
  }
}
