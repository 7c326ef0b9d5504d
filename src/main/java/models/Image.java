/*
 * Stores one uploaded picture as an Ebean entity: its name and extension, the paths and sizes of
 * the original and its thumbnail, a reference rendition path, a color signature and three color
 * strings. findOrCreate looks the picture up by its unique checksum and otherwise returns an
 * unsaved instance holding only that checksum, so the caller fills in the other fields and saves
 * it. A second upload of the same content then reaches the existing row instead of inserting
 * another. The per-color counts live in ImageColor rows that point back here through their image
 * field.
 */
package models;

import com.avaje.ebean.Model;
import com.avaje.ebean.annotation.CreatedTimestamp;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

/**
 * An uploaded picture, known by the SHA-256 of its content.
 */
@Entity
public class Image extends Model {

  /**
   * Typed on the Long id; every lookup in this class, such as the checksum query in findOrCreate,
   * goes through it.
   */
  public static final Find<Long, Image> Find = new Find<Long, Image>() {};

  @Id
  private Long id;

  /**
   * The unique constraint makes the database reject a second row with the same checksum, so
   * callers go through findOrCreate rather than constructing an Image directly.
   */
  @Column(unique = true)
  private String checksum;

  private String name;
  private String extension;
  private String imagePath;
  private String thumbnailPath;
  private String refImagePath;
  private Integer imageHeight;
  private Integer imageWidth;
  private Integer thumbnailHeight;
  private Integer thumbnailWidth;

  // The JSON of 5x5 java.awt.Color objects runs to a few hundred KB.
  @Lob
  private String signature;

  /**
   * Each holds a "#rrggbb" string such as "#ff0000"; they are plain columns, not links to Color
   * rows.
   */
  private String mainColor;
  private String avgColor;
  private String medColor;

  // Most counted first, so the first is the main color.
  @OneToMany(mappedBy = "image")
  @OrderBy("count desc")
  private List<ImageColor> colors;

  /**
   * Ebean fills this on first insert; the class offers no getter or setter for it.
   */
  @CreatedTimestamp
  private Timestamp created;

  /**
   * Returns the stored image with this checksum, or a new unsaved one.
   */
  public static Image findOrCreate(String checksum) {
    // findUnique gives null when no row matches, which is the only case that builds a new object.
    Image image = Find.where().eq("checksum", checksum).findUnique();
    if (image == null) {
      // The new object has a null id until save is called.
      image = new Image();
      image.checksum = checksum;
    }
    return image;
  }

  public Long getId() {
    return id;
  }

  public String getChecksum() {
    return checksum;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public String getImagePath() {
    return imagePath;
  }

  public void setImagePath(String imagePath) {
    this.imagePath = imagePath;
  }

  public String getThumbnailPath() {
    return thumbnailPath;
  }

  public void setThumbnailPath(String thumbnailPath) {
    this.thumbnailPath = thumbnailPath;
  }

  public String getRefImagePath() {
    return refImagePath;
  }

  public void setRefImagePath(String refImagePath) {
    this.refImagePath = refImagePath;
  }

  public Integer getImageHeight() {
    return imageHeight;
  }

  public void setImageHeight(Integer imageHeight) {
    this.imageHeight = imageHeight;
  }

  public Integer getImageWidth() {
    return imageWidth;
  }

  public void setImageWidth(Integer imageWidth) {
    this.imageWidth = imageWidth;
  }

  public Integer getThumbnailHeight() {
    return thumbnailHeight;
  }

  public void setThumbnailHeight(Integer thumbnailHeight) {
    this.thumbnailHeight = thumbnailHeight;
  }

  public Integer getThumbnailWidth() {
    return thumbnailWidth;
  }

  public void setThumbnailWidth(Integer thumbnailWidth) {
    this.thumbnailWidth = thumbnailWidth;
  }

  /**
   * Signature has a setter only; it is read back through queries such as isNotNull("signature").
   */
  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getMainColor() {
    return mainColor;
  }

  public void setMainColor(String mainColor) {
    this.mainColor = mainColor;
  }

  public String getAvgColor() {
    return avgColor;
  }

  public void setAvgColor(String avgColor) {
    this.avgColor = avgColor;
  }

  public String getMedColor() {
    return medColor;
  }

  public void setMedColor(String medColor) {
    this.medColor = medColor;
  }

  /**
   * The list comes from ImageColor rows whose image is this one, ordered as the OrderBy on the
   * field says.
   */
  public List<ImageColor> getColors() {
    return colors;
  }
}
