/*
 * Stores an uploaded image and builds the data derived from it. save hashes the upload with
 * SHA-256, copies it into the pictures folder under that hash, and fills an Image record with
 * paths and sizes. It asks ImageHelper for a thumbnail, a square reference copy and a color
 * signature, saves the record, and then counts its colors. The folder constants are relative to
 * the working directory, and ImageHelper also uses them to turn a picture path into thumbnail and
 * reference paths.
 */
package helpers;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import models.Image;

import play.Logger;

public class FileHelper {

  public static final String FILE_DIRECTORY = "data" + File.separator + "pictures";
  public static final String THUMBS_DIRECTORY = "data" + File.separator + "thumbnails";
  public static final String REFS_DIRECTORY = "data" + File.separator + "refs";
  public static final String COLORS_DIRECTORY = "data" + File.separator + "colors";

  private FileHelper() {}

  /**
   * Returns null when the checksum can't be computed, the content type has no "image" in it, or the
   * upload can't be stored or decoded. The steps run in order because each one reads what the one
   * before wrote.
   */
  public static Image save(String filename, File file, String contentType) {
    checkFolders();
    // If the checksum stays null because the algorithm is unknown or the file is unreadable, the
    // check below makes save return null.
    String checksum = null;

    try {
      checksum = getChecksum(MessageDigest.getInstance("SHA-256"), file);
    } catch (NoSuchAlgorithmException e) {
      Logger.error(e.getLocalizedMessage(), e);
    } catch (IOException e) {
      Logger.error(e.getLocalizedMessage(), e);
    }

    if (checksum != null && file != null && contentType.contains("image")) {
      // Example: content type "image/jpeg" gives ext "jpeg" and the file data/pictures/<64 hex
      // digits>.jpeg, so identical bytes always map to the same name.
      String ext = contentType.replace("image/", "").trim();
      File newFile = new File(FILE_DIRECTORY + File.separator + checksum + "." + ext);
      // ext comes straight from the content type, so separators or dot segments in it could point
      // outside the pictures folder, and this normalized-path check rejects that before anything
      // is written.
      if (!isInDirectory(new File(FILE_DIRECTORY), newFile)) {
        Logger.error("invalid content type: " + contentType);
        return null;
      }
      try {
        // Uploading identical bytes again overwrites the earlier copy, since the name depends only
        // on checksum and extension.
        Files.copy(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        Logger.error(e.getLocalizedMessage(), e);
        return null;
      }

      Image img = Image.findOrCreate(checksum);
      img.setExtension(ext);
      img.setImagePath(newFile.getAbsolutePath());
      img.setName(filename);

      File thumbnail = ImageHelper.thumbnail(img);
      if (thumbnail != null) {
        img.setThumbnailPath(thumbnail.getAbsolutePath());
      } else {
        return null;
      }
      // An IOException here is only logged, and the record is still saved, but without the sizes,
      // reference path or signature that were not reached.
      try {
        List<Integer> dims = getDims(newFile);
        if (dims.size() == 2) {
          Iterator<Integer> dimIter = dims.iterator();
          img.setImageHeight(dimIter.next());
          img.setImageWidth(dimIter.next());
        }
        dims = getDims(thumbnail);
        if (dims.size() == 2) {
          Iterator<Integer> dimIter = dims.iterator();
          img.setThumbnailHeight(dimIter.next());
          img.setThumbnailWidth(dimIter.next());
        }
        File refImage = ImageHelper.referenceImage(img);
        if (refImage != null) {
          img.setRefImagePath(refImage.getAbsolutePath());
          JsonNode signature = ImageHelper.createSignature(img);
          if (signature != null) {
            img.setSignature(signature.toString().trim());
            ImageHelper.jsonToSignature(signature);
          }
        }
      } catch (IOException e) {
        Logger.error(e.getLocalizedMessage(), e);
      }

      // The record is saved before countColors because setImageColors reloads the image by
      // checksum from the store.
      img.save();

      ImageHelper.countColors(img);

      return img;
    }
    return null;
  }

  /**
   * Returns height then width, the order that save's iterators expect, and an empty list when the
   * file is missing, which leaves the size fields unset.
   */
  private static List<Integer> getDims(File file) throws IOException {
    List<Integer> dims = new ArrayList<Integer>();
    if (file != null && file.exists()) {
      BufferedImage bimg = ImageIO.read(file);
      dims.add(bimg.getHeight());
      dims.add(bimg.getWidth());
      return dims;
    } else {
      return dims; // return empty
    }
  }

  private static String getChecksum(MessageDigest digest, File file) throws IOException {
    FileInputStream fis = new FileInputStream(file);

    byte[] byteArray = new byte[1024];
    int bytesCount = 0;

    while ((bytesCount = fis.read(byteArray)) != -1) {
      digest.update(byteArray, 0, bytesCount);
    }
    fis.close();

    byte[] bytes = digest.digest();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bytes.length; i++) {
      // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with a leading
      // zero, e.g. byte 0x0a gives 266, then "10a", then "0a", and 32 digest bytes yield 64
      // characters.
      sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
    }
    return sb.toString();
  }

  private static boolean isInDirectory(File dir, File file) {
    Path base = dir.toPath().toAbsolutePath().normalize();
    Path target = file.toPath().toAbsolutePath().normalize();
    // Excluding equality also rejects a target that resolves to the folder itself.
    return target.startsWith(base) && !target.equals(base);
  }

  private static void checkFolders() {
    String[] folders = {FILE_DIRECTORY, THUMBS_DIRECTORY, COLORS_DIRECTORY, REFS_DIRECTORY};
    for (String folder : folders) {
      File f = new File(folder);
      if (!f.exists()) {
        f.mkdirs();
      }
    }
  }

}
