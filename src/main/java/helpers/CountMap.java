package helpers;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts the pixels of each ARGB color, with keys in ascending order, and sums the channels for
 * the average color.
 */
public class CountMap {

  private final Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
  private long sumR;
  private long sumG;
  private long sumB;
  private long pixels;

  public void add(int argb) {
    counts.merge(argb, 1, Integer::sum);
    sumR += (argb >> 16) & 0xff;
    sumG += (argb >> 8) & 0xff;
    sumB += argb & 0xff;
    pixels++;
  }

  public Map<Integer, Integer> getCounts() {
    return counts;
  }

  public int getSize() {
    return counts.size();
  }

  public int getAvgR() {
    return (int) (sumR / pixels);
  }

  public int getAvgG() {
    return (int) (sumG / pixels);
  }

  public int getAvgB() {
    return (int) (sumB / pixels);
  }
}
