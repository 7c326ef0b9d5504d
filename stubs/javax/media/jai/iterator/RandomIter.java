// Stands in for JAI core's javax.media.jai.iterator.RandomIter, which no reachable registry
// serves; only the member that the project calls.
package javax.media.jai.iterator;

public interface RandomIter {

  /**
   * Fills pixel with the bands of the pixel at (x, y) and returns it.
   */
  double[] getPixel(int x, int y, double[] pixel);
}
