package models;

import com.avaje.ebean.Model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * An RGB color, stored once and shared by the images that use it.
 */
@Entity
public class Color extends Model {

  public static final Find<Long, Color> Find = new Find<Long, Color>() {};

  @Id
  private Long id;

  private int red;
  private int green;
  private int blue;

  public static Color findOrCreate(int r, int g, int b) {
    Color color = Find.where().eq("red", r).eq("green", g).eq("blue", b).findUnique();
    if (color == null) {
      color = new Color();
      color.red = r;
      color.green = g;
      color.blue = b;
      color.save();
    }
    return color;
  }

  /**
   * Gives the color as "#rrggbb".
   */
  @Override
  public String toString() {
    return hex();
  }

  // Enhancement leaves the field reads in toString alone, so a lazy reference would not load.
  private String hex() {
    return String.format("#%02x%02x%02x", red, green, blue);
  }
}
