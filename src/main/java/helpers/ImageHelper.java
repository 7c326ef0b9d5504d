/*
 * Derives resized copies and color data from a stored picture. thumbnail scales it so its longer
 * side is 600 pixels, and referenceImage stretches it to a 300 by 300 square, both writing PNGs
 * whose paths come from the picture path. countColors tallies every thumbnail pixel in a CountMap,
 * stores frequent colors as ImageColor rows, and then sets the main, average and median colors on
 * the record. The signature is a 5 by 5 grid of averaged reference-image colors, converted to JSON
 * and back, and calcDistance scores another image against it.
 */
package helpers;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.media.jai.iterator.RandomIter;
import javax.media.jai.iterator.RandomIterFactory;

import models.Color;
import models.Image;
import models.ImageColor;

import play.Logger;
import play.libs.Json;

public class ImageHelper {

  private static final int MAX_HEIGHT = 600;
  private static final int MAX_WIDTH = 600;
  private static final int REF_DIM = 300; // we'll make a square-sized ref image
  /**
   * Colors that occur this many times or fewer in the thumbnail are not stored.
   */
  private static final int COLOR_COUNT_LIMIT = 100;

  public static File thumbnail(Image image) {
    File imageFile = new File(image.getImagePath());
    // The path is swapped into the thumbnail folder, e.g. data/pictures/abc.jpeg becomes
    // data/thumbnails/abc_small.png. Null is returned when the picture can't be decoded; otherwise
    // the File is returned even if reading or writing failed, so it may not exist.
    File thumbnail = new File(image.getImagePath().replace("." + image.getExtension(), "_small.png")
        .replace(FileHelper.FILE_DIRECTORY, FileHelper.THUMBS_DIRECTORY));
    try {
      BufferedImage bimg = ImageIO.read(imageFile);
      if (bimg == null) {
        return null;
      }
      int scaledW;
      int scaledH;
      int originalH = bimg.getHeight();
      int originalW = bimg.getWidth();

      if (originalH > originalW) {
        // portrait - use the full height
        scaledH = MAX_HEIGHT;
        // Example: a picture 600 wide and 1200 high becomes 300 by 600, and a square one takes the
        // else branch and becomes 600 by 600.
        scaledW = (int) (MAX_WIDTH * ((float) originalW) / ((float) originalH));
      } else {
        // landscape - use the full width
        scaledW = MAX_WIDTH;
        // Example: 1200 by 800 gives scaledH = (int)(600 * 800 / 1200) = 400, a 600 by 400
        // thumbnail, and pictures smaller than 600 are scaled up.
        scaledH = (int) (MAX_HEIGHT * ((float) originalH) / ((float) originalW));
      }
      Logger.info("sizing {} from {}/{} to {}/{}", imageFile.getAbsolutePath(),
          originalW, originalH, scaledW, scaledH);
      BufferedImage scaledBI = new BufferedImage(scaledW, scaledH, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = scaledBI.createGraphics();
      g.setComposite(AlphaComposite.Src);

      g.drawImage(bimg, 0, 0, scaledW, scaledH, null);
      g.dispose();
      ImageIO.write(scaledBI, "png", thumbnail);
    } catch (IOException e) {
      Logger.error(e.getLocalizedMessage());
    }

    return thumbnail;
  }

  public static File referenceImage(Image image) {
    File imageFile = new File(image.getImagePath());

    // The path is swapped as in thumbnail, but into the refs folder with a _ref.png suffix, and
    // since the aspect ratio is not kept, every reference copy is exactly REF_DIM square, which
    // averageAround's fixed offsets rely on.
    File refImage = new File(image.getImagePath().replace("." + image.getExtension(), "_ref.png")
        .replace(FileHelper.FILE_DIRECTORY, FileHelper.REFS_DIRECTORY));
    try {
      BufferedImage bimg = ImageIO.read(imageFile);
      Logger.info("sizing {} from {}/{} to {}/{}", imageFile.getAbsolutePath(),
          bimg.getWidth(), bimg.getHeight(), REF_DIM, REF_DIM);
      BufferedImage scaledBI = new BufferedImage(REF_DIM, REF_DIM, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = scaledBI.createGraphics();
      g.setComposite(AlphaComposite.Src);

      g.drawImage(bimg, 0, 0, REF_DIM, REF_DIM, null);
      g.dispose();
      ImageIO.write(scaledBI, "png", refImage);
    } catch (IOException e) {
      Logger.error(e.getLocalizedMessage());
    }

    return refImage;
  }

  public static void countColors(Image image) {
    BufferedImage bimg;
    // Colors are counted on the thumbnail, not the original, which bounds the work to at most 600
    // by 600 = 360000 pixels.
    File file = new File(image.getThumbnailPath());
    try {
      bimg = ImageIO.read(file);
      CountMap cm = getColorsCount(bimg);
      addColors(image, cm);
    } catch (IOException e) {
      Logger.error(e.getLocalizedMessage());
    }
  }

  public static void setImageColors(Image img, CountMap countMap) {
    Image found = Image.Find.where().eq("checksum", img.getChecksum()).findUnique();

    // The main color is the first entry of the reloaded record's color list, and when there is no
    // record or no stored color, nothing below runs and no color fields are set.
    ImageColor ic =
      (found != null) ? (found.getColors().size() > 0) ? found.getColors().get(0) : null : null;

    if (ic != null) {
      found.setMainColor(ic.getColor().toString());
      Logger.info("image {}: main color is {}", found.getId(), found.getMainColor());

      Color avgColor = Color.findOrCreate(countMap.getAvgR(), countMap.getAvgG(), countMap.getAvgB());
      found.setAvgColor(avgColor.toString());
      Logger.info("image {}: avg color is {}", found.getId(), found.getAvgColor());

      // Takes the key at position (size + 1) / 2 of the key set, counted from 1, in its iteration
      // order.
      int medKey = getMedianColorKey(countMap.getCounts().keySet(),(countMap.getSize() + 1) / 2);
      Logger.info("image {}: median key is {}", found.getId(), medKey);

      // The key is a packed ARGB int as returned by getRGB, which the hasAlpha constructor splits
      // into channels, and only red, green and blue are kept.
      java.awt.Color realMedColor = new java.awt.Color(medKey, true);
      Color medColor =
          Color.findOrCreate(realMedColor.getRed(), realMedColor.getGreen(),
              realMedColor.getBlue());
      found.setMedColor(medColor.toString());
      Logger.info("image {}: med color is {}", found.getId(), found.getMedColor());
      found.save();
    }
  }

  public static JsonNode createSignature(Image img) {
    try {
      File reference = new File(img.getRefImagePath());
      if (!reference.exists()) {
        // we need the image to exist to create signature
        return null;
      }
      RenderedImage ref = ImageIO.read(reference);
  
      java.awt.Color[][] sig = calcSignature(ref);
      return signatureToJson(sig);
    } catch (IOException e) {
      Logger.error(e.getLocalizedMessage());
    }
    return null;
  }

  public static JsonNode signatureToJson(java.awt.Color[][] signature) {
    return Json.toJson(signature);
  }

  /**
   * Reverses signatureToJson by rebuilding each cell from its "rgb" field, the packed int Jackson
   * writes for java.awt.Color's getRGB getter. The result is always a 5 by 5 array, with cells
   * left null where the JSON has fewer entries.
   */
  public static java.awt.Color[][] jsonToSignature(JsonNode signature) {
    int x = 0;
    int y = 0;
    java.awt.Color[][] sig = new java.awt.Color[5][5];
    if (signature.isArray()) {
      for (JsonNode xNode : signature) {
        if (xNode.isArray()) {
          for (JsonNode yNode : xNode) {
            Logger.info("node {}/{}: {}", x, y, yNode);
            sig[x][y] = new java.awt.Color(yNode.get("rgb").asInt(), true);
            y++;
          }
        }
        // y resets and x advances after every outer node, even one that is not an array, so the
        // rows keep their positions.
        y = 0;
        x++;
      }
    }
    return sig;
  }

  /**
   * Returns null when index is below 1 or above the number of keys.
   */
  private static Integer getMedianColorKey(Set<Integer> keys, int index) {
    int count = 0;
    for (Integer k : keys) {
      count++;
      if (count == index) {
        return k;
      }
    }
    return null;
  }

  private static CountMap getColorsCount(BufferedImage image) {
    CountMap cm = new CountMap();
    int c;
    int w = image.getWidth();
    int h = image.getHeight();
    for (int y = 0; y < h; ++y) {
      for (int x = 0; x < w; ++x) {
        // getRGB yields the pixel as a packed ARGB int, so two pixels count as the same color only
        // if all four channels match.
        c = image.getRGB(x, y);
        cm.add(c);
      }
    }
    return cm;
  }

  private static void addColors(Image image, CountMap countMap) {
    Logger.info("image {}: adding {} colors", image.getId(), countMap.getSize());
    java.awt.Color rgbColor;
    for (Integer rgb : countMap.getCounts().keySet()) {
      if (countMap.getCounts().get(rgb) > COLOR_COUNT_LIMIT) {
        rgbColor = new java.awt.Color(rgb, true);
        Color c =
            Color.findOrCreate(rgbColor.getRed(), rgbColor.getGreen(), rgbColor.getBlue());

        ImageColor ic = ImageColor.findOrCreate(image, c);
        ic.setCount(countMap.getCounts().get(rgb));
        ic.save();
      }
    }
    Logger.info("image {}: done!", image.getId());
    Logger.info("image {}: stats {} ColorCounts", image.getId(), countMap.getSize());
    setImageColors(image, countMap);
  }

  /**
   * Code for generating the signature of an image.
   * @param img to calc signature for
   * @return a signature
   */
  private static java.awt.Color[][] calcSignature(RenderedImage img) {
    // Cell [x][y] averages the area around the point at prop[x] and prop[y] of REF_DIM, so the
    // centers sit at 30, 90, 150, 210 and 270 pixels on each axis.
    java.awt.Color[][] sig = new java.awt.Color[5][5];
    float[] prop = {0.1f, 0.3f, 0.5f, 0.7f, 0.9f};
    for (int x = 0; x < 5; x++) {
      for (int y = 0; y < 5; y++) {
        sig[x][y] = averageAround(img, prop[x], prop[y]);
      }
    }
    return sig;
  }

  /**
   * Code for getting the difference between two images.
   * 
   * @param otherImg to compare to
   * @param signature to compare with (ie, this one)
   * @return a disparity score
   */
  private static double calcDistance(RenderedImage otherImg, java.awt.Color[][] signature) {
    // The other image is expected to be REF_DIM square like the stored reference, since
    // calcSignature samples at fixed pixel offsets.
    java.awt.Color[][] sigOther = calcSignature(otherImg);
    double dist = 0;
    for (int x = 0; x < 5; x++) {
      for (int y = 0; y < 5; y++) {
        int r1 = signature[x][y].getRed();
        int g1 = signature[x][y].getGreen();
        int b1 = signature[x][y].getBlue();
        // colors for the other image
        int r2 = sigOther[x][y].getRed();
        int g2 = sigOther[x][y].getGreen();
        int b2 = sigOther[x][y].getBlue();

        // Euclidean distance between the colors
        double tempDist = Math.sqrt(
                (r1 - r2) * (r1 - r2) +
                (g1 - g2) * (g1 - g2) +
                (b1 - b2) * (b1 - b2));
        // The score sums 25 cell distances, from 0 for identical signatures up to about 25 × 441.7
        // ≈ 11042 when every cell goes from black to white.
        dist += tempDist;
      }
    }
    return dist;
  }

  private static java.awt.Color averageAround(RenderedImage img, double px, double py) {
    RandomIter iterator = RandomIterFactory.create(img, null);
    double[] pixel = new double[3];
    double[] accum = new double[3];
    int sampleSize = 15;
    int numPixels = 0;
    // Each axis covers 2 × sampleSize = 30 positions, so 900 pixels are averaged, and for px 0.1,
    // x runs from 15 to 44.
    for (double x = px * REF_DIM - sampleSize; x < px * REF_DIM + sampleSize; x++) {
      for (double y = py * REF_DIM - sampleSize; y < py * REF_DIM + sampleSize; y++) {
        iterator.getPixel((int) x, (int) y, pixel);
        accum[0] += pixel[0];
        accum[1] += pixel[1];
        accum[2] += pixel[2];
        numPixels++;
      }
    }
    accum[0] /= numPixels;
    accum[1] /= numPixels;
    accum[2] /= numPixels;
    // Each average is truncated to an int, and pixel holds only the first three bands, which in
    // the RGB reference image are red, green and blue.
    return new java.awt.Color((int) accum[0], (int) accum[1], (int) accum[2]);
  }
}
