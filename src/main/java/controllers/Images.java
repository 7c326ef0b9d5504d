/*
 * Handles uploading, listing and serving images over HTTP. save passes the multipart part named
 * "file" to FileHelper.save, then redirects to the thumbnail route keyed by the stored image's
 * checksum. show, thumbnail and reference look an image up by that checksum, and index lists all
 * images newest first. thumbnail and reference stream files that FileHelper.save wrote to disk.
 */
package controllers;

import helpers.FileHelper;

import java.io.File;
import java.util.List;

import models.Image;

import play.Logger;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

import views.html.Images.index;
import views.html.Images.show;

public class Images extends Controller {

  public Result save() {
    Http.MultipartFormData<File> body = request().body().asMultipartFormData();
    Http.MultipartFormData.FilePart<File> picture = body.getFile("file");
    if (picture != null) {
      String fileName = picture.getFilename();
      String contentType = picture.getContentType();
      Logger.info("contentType: " + contentType);
      // Storing, resizing and color analysis all happen inside this call, and a null result stands
      // for a failure in any of them.
      Image image = FileHelper.save(picture.getFilename(), picture.getFile(), contentType);

      if (image == null) {
        flash("error", "could not save the image!");
        return badRequest();
      }

      Logger.info("saving file: " + fileName + " to "
          + image.getImagePath());
      // The redirect goes to the thumbnail action rather than show, so the client that follows it
      // gets the bytes of the resized copy.
      return redirect(routes.Images.thumbnail(image.getChecksum()));
    } else {
      flash("error", "Missing file");
      return badRequest();
    }
  }

  public Result show(String checksum) {
    Image image = Image.Find.where().eq("checksum", checksum).findUnique();
    if (image != null) {
      return ok(show.render(image));
    } else {
      return notFound("image " + checksum + " not found!");
    }
  }

  public Result index() {
    List<Image> images = Image.Find.where().order("created DESC").findList();
    return ok(index.render(images));
  }

  public Result thumbnail(String checksum) {
    Image image = Image.Find.where().eq("checksum", checksum).findUnique();
    // Serves the file on disk, and answers 404 when the image or its file is absent.
    File file = (image != null) ? new File(image.getThumbnailPath()) : null;
    if (image != null && file.exists()) {
      return ok(file);
    } else {
      return notFound("thumbnail with checksum " + checksum + " could not be found!");
    }
  }

  public Result reference(String checksum) {
    Image image = Image.Find.where().eq("checksum", checksum).findUnique();
    // The lookup is the same as in thumbnail, but for the square reference copy, and it answers
    // 404 the same way.
    File file = (image != null) ? new File(image.getRefImagePath()) : null;
    if (image != null && file.exists()) {
      return ok(file);
    } else {
      return notFound("referenceImage with checksum " + checksum + " could not be found!");
    }
  }

}
