/*
 * Drives the image upload, gallery, detail page and rendition endpoints through the router of a
 * fake application that gets a fresh in-memory database for each test. Helpers draw pictures with
 * java.awt, write them to temporary PNG files, post them as multipart uploads and decode response
 * bodies back into images. Checksums are computed here with SHA-256 so that URLs and database
 * lookups can be built the same way the application keys each picture.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsBytes;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeApplication;
import static play.test.Helpers.inMemoryDatabase;
import static play.test.Helpers.route;
import static play.test.Helpers.start;
import static play.test.Helpers.stop;

import akka.stream.javadsl.FileIO;
import akka.stream.javadsl.Source;
import akka.util.ByteString;

import helpers.ImageHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import models.Image;
import models.ImageColor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import play.Application;
import play.mvc.Http;
import play.mvc.Result;

public class ImagesTest {

  private Application app;

  @Before
  public void startApp() {
    // A new application and database per test means row counts such as the zero in the 400 test
    // start from empty.
    app = fakeApplication(inMemoryDatabase("default"));
    start(app);
  }

  @After
  public void stopApp() {
    stop(app);
  }

  /**
   * A 400x200 picture: red on the left three quarters, blue on the right quarter.
   */
  private static BufferedImage redAndBlue() {
    // TYPE_INT_RGB has no alpha channel, so every pixel is opaque; red covers x 0 to 299 and blue
    // x 300 to 399.
    BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.RED);
    g.fillRect(0, 0, 300, 200);
    g.setColor(Color.BLUE);
    g.fillRect(300, 0, 100, 200);
    g.dispose();
    return image;
  }

  private static File png(BufferedImage image) throws Exception {
    File file = File.createTempFile("upload", ".png");
    file.deleteOnExit();
    ImageIO.write(image, "png", file);
    return file;
  }

  private static String sha256(File file) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
    // The signum 1 reads the digest as a positive number, and %064x pads with leading zeros so a
    // digest whose first byte is zero still yields 64 hex digits.
    return String.format("%064x", new BigInteger(1, digest));
  }

  private Result post(Http.MultipartFormData.Part<Source<ByteString, ?>> part) {
    List<Http.MultipartFormData.Part<Source<ByteString, ?>>> parts = Collections.singletonList(part);
    // Multipart bodies are streamed, so bodyMultipart needs the materializer of the running
    // application.
    return route(app, new Http.RequestBuilder().method(POST).uri("/images")
        .bodyMultipart(parts, app.getWrappedApplication().materializer()));
  }

  private Result upload(String name, File file, String contentType) {
    // The part is named "file"; the client file name and content type travel with it and are what
    // the checks on name and type see.
    return post(new Http.MultipartFormData.FilePart<>("file", name, contentType,
        FileIO.fromFile(file)));
  }

  private Result get(String uri) {
    return route(app, new Http.RequestBuilder().method(GET).uri(uri));
  }

  private BufferedImage contentAsImage(Result result) throws Exception {
    // ImageIO.read returns null when no installed reader recognises the bytes.
    byte[] bytes = contentAsBytes(result, app.getWrappedApplication().materializer()).toArray();
    return ImageIO.read(new ByteArrayInputStream(bytes));
  }

  @Test
  public void uploadStoresThePictureItsRenditionsAndColors() throws Exception {
    File file = png(redAndBlue());
    String checksum = sha256(file);

    Result result = upload("redblue.png", file, "image/png");
    assertEquals(303, result.status());
    assertEquals("/images/" + checksum + "/thumbnail", result.redirectLocation().get());
    // The path is relative to the working directory, so the stored file outlives the test's
    // in-memory database.
    assertTrue(new File("data/pictures/" + checksum + ".png").exists());

    Image image = Image.findOrCreate(checksum);
    assertEquals("redblue.png", image.getName());
    assertEquals(400, (int) image.getImageWidth());
    assertEquals(200, (int) image.getImageHeight());
    assertEquals(600, (int) image.getThumbnailWidth());
    assertEquals(300, (int) image.getThumbnailHeight());
    assertNotNull(Image.Find.where().eq("checksum", checksum).isNotNull("signature").findUnique());
    // The 600x300 thumbnail has 450 red and 150 blue columns.
    List<ImageColor> colors = image.getColors();
    assertEquals(2, colors.size());
    assertEquals("#ff0000", colors.get(0).getColor().toString());
    // The thumbnail has 600 x 300 = 180000 pixels: 450 red columns of 300 give 135000 and 150 blue
    // columns give 45000.
    assertEquals(135000, colors.get(0).getCount());
    assertEquals("#0000ff", colors.get(1).getColor().toString());
    assertEquals(45000, colors.get(1).getCount());
    assertEquals("#ff0000", image.getMainColor());
    // Per channel the sum is divided by the pixel count and truncated: red 135000 x 255 / 180000 =
    // 191.25, giving 191 = bf; blue 45000 x 255 / 180000 = 63.75, giving 63 = 3f; green stays 0.
    assertEquals("#bf003f", image.getAvgColor());
    // Blue's ARGB value is the lower of the two keys.
    assertEquals("#0000ff", image.getMedColor());

    // The same bytes again reuse the record.
    upload("again.png", file, "image/png");
    // One row after two uploads of the same bytes shows the second upload found the record by
    // checksum.
    assertEquals(1, Image.Find.where().eq("checksum", checksum).findRowCount());
    // Still two color rows, so the repeat upload reused the ImageColor rows rather than adding
    // duplicates.
    assertEquals(2, Image.findOrCreate(checksum).getColors().size());
  }

  @Test
  public void onePictureColorUploads() throws Exception {
    // With a single color every count goes to one key, so main and median must both be that color.
    BufferedImage green = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = green.createGraphics();
    g.setColor(Color.GREEN);
    g.fillRect(0, 0, 50, 50);
    g.dispose();
    File file = png(green);

    assertEquals(303, upload("green.png", file, "image/png").status());
    Image image = Image.findOrCreate(sha256(file));
    assertEquals("#00ff00", image.getMainColor());
    assertEquals("#00ff00", image.getMedColor());
  }

  @Test
  public void uploadWithoutAnImageAnswers400() throws Exception {
    // A form with only a text field and no file part.
    Result result = post(new Http.MultipartFormData.DataPart("name", "no file"));
    assertEquals(400, result.status());
    assertEquals("Missing file", result.flash().get("error"));
    // The gallery shows the message.
    Result index = route(app, new Http.RequestBuilder().uri("/").flash(result.flash()));
    assertTrue(contentAsString(index).contains("Missing file"));

    // Valid PNG bytes are still refused when the declared content type is not an image.
    result = upload("notes.txt", png(redAndBlue()), "text/plain");
    assertEquals(400, result.status());
    assertEquals("could not save the image!", result.flash().get("error"));
    // An image type on bytes that no reader decodes.
    File text = File.createTempFile("notes", ".png");
    text.deleteOnExit();
    Files.write(text.toPath(), "not a picture".getBytes());
    result = upload("notes.png", text, "image/png");
    assertEquals(400, result.status());
    assertEquals("could not save the image!", result.flash().get("error"));
    // None of the three refused uploads left an Image row behind.
    assertEquals(0, Image.Find.findRowCount());
  }

  @Test
  public void galleryListsNewestFirst() throws Exception {
    upload("first.png", png(redAndBlue()), "image/png");
    // A blank 20 x 40 picture, uploaded after the first so it is the newer of the two.
    BufferedImage blue = new BufferedImage(20, 40, BufferedImage.TYPE_INT_RGB);
    upload("second.png", png(blue), "image/png");

    Result result = get("/");
    assertEquals(200, result.status());
    String html = contentAsString(result);
    assertTrue(html.contains("name=\"file\""));
    // Checking the index is above zero proves the name is present before comparing positions.
    assertTrue(html.indexOf("second.png") > 0);
    assertTrue(html.indexOf("second.png") < html.indexOf("first.png"));
  }

  @Test
  public void pageShowsNameSizeAndColors() throws Exception {
    File file = png(redAndBlue());
    String checksum = sha256(file);
    upload("redblue.png", file, "image/png");

    Result result = get("/images/" + checksum);
    assertEquals(200, result.status());
    String html = contentAsString(result);
    assertTrue(html.contains("redblue.png"));
    // The page shows the original's size, not the 600 x 300 thumbnail's.
    assertTrue(html.contains("400 x 200"));
    assertTrue(html.contains("#bf003f"));
    assertTrue(html.contains("135000"));
    assertTrue(html.contains("45000"));

    // An unknown checksum answers 404 with a plain-text message naming it.
    result = get("/images/0123");
    assertEquals(404, result.status());
    assertEquals("image 0123 not found!", contentAsString(result));
  }

  @Test
  public void renditionsAreServedByChecksum() throws Exception {
    File file = png(redAndBlue());
    String checksum = sha256(file);
    upload("redblue.png", file, "image/png");

    Result result = get("/images/" + checksum + "/thumbnail");
    assertEquals(200, result.status());
    BufferedImage thumbnail = contentAsImage(result);
    assertEquals(600, thumbnail.getWidth());
    assertEquals(300, thumbnail.getHeight());

    BufferedImage reference = contentAsImage(get("/images/" + checksum + "/reference"));
    // The reference is square even though the source is twice as wide as it is tall.
    assertEquals(300, reference.getWidth());
    assertEquals(300, reference.getHeight());

    assertEquals(404, get("/images/0123/thumbnail").status());
    assertEquals(404, get("/images/0123/reference").status());
  }

  @Test
  public void signatureReadsBackTheSampledColors() throws Exception {
    File file = png(redAndBlue());
    upload("redblue.png", file, "image/png");

    // On the 300x300 reference the blue quarter starts at x = 225, so only the last column of
    // samples, centred at 270, is blue.
    Color[][] signature =
        ImageHelper.jsonToSignature(ImageHelper.createSignature(Image.findOrCreate(sha256(file))));
    for (int x = 0; x < 5; x++) {
      for (int y = 0; y < 5; y++) {
        // java.awt.Color equality compares the RGB value, so a parsed color matches the constant.
        assertEquals((x < 4) ? Color.RED : Color.BLUE, signature[x][y]);
      }
    }
  }
}
