import biz.fenrevo.image.api.ImageToPdfService;
import biz.fenrevo.image.core.ImageToPdfServiceImpl;
import biz.fenrevo.image.core.ImagingServiceImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the image files named after the output path into one PDF, one page each, at each image's size.
 * Usage: ImagesToPdf OUTPUT.pdf IMAGE [IMAGE ...]
 */
public class ImagesToPdf {

  public static void main(final String[] args) throws IOException {
    ImageToPdfService pdfService = new ImageToPdfServiceImpl(new ImagingServiceImpl());

    List<BufferedImage> images = new ArrayList<>();
    for (int i = 1; i < args.length; i++) {
      images.add(ImageIO.read(new File(args[i])));
    }

    try (OutputStream os = new FileOutputStream(args[0])) {
      pdfService.imageListAsPdf(images, 0.9f, os);
    }
  }
}
