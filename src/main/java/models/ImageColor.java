package models;

import com.avaje.ebean.Model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * How many thumbnail pixels of an image have a color.
 */
@Entity
public class ImageColor extends Model {

  public static final Find<Long, ImageColor> Find = new Find<Long, ImageColor>() {};

  @Id
  private Long id;

  @ManyToOne
  private Image image;

  @ManyToOne
  private Color color;

  private int count;

  /**
   * Returns the stored row for this image and color, or a new unsaved one.
   */
  public static ImageColor findOrCreate(Image image, Color color) {
    ImageColor ic = Find.where().eq("image", image).eq("color", color).findUnique();
    if (ic == null) {
      ic = new ImageColor();
      ic.image = image;
      ic.color = color;
    }
    return ic;
  }

  public Color getColor() {
    return color;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }
}
