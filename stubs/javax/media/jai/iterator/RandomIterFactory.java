// Stands in for JAI core's javax.media.jai.iterator.RandomIterFactory, which no reachable
// registry serves; only the member that the project calls.
package javax.media.jai.iterator;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

public class RandomIterFactory {

  /**
   * Reads the image's pixels within bounds, or all of them when bounds is null.
   */
  public static RandomIter create(RenderedImage image, Rectangle bounds) {
    Raster raster = (bounds == null) ? image.getData() : image.getData(bounds);
    return (x, y, pixel) -> raster.getPixel(x, y, pixel);
  }
}
