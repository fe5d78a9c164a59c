/*
 * Builds PDF documents with PDFBox in which each given image becomes one JPEG-encoded page, then
 * writes the whole document to the caller's stream. The four public methods share one pattern:
 * create a PDDocument, add one page per image through one of the two private page builders, save
 * to the stream, then close. They differ only in taking one image or a list, and in how pages are
 * sized. One builder sizes the page to the image's pixel count in points; the other converts
 * millimetres to points and resizes the image to match. Both rely on the injected ImagingService
 * to flatten images to opaque RGB before JPEG encoding, and the second also uses its resizeImage.
 */
package biz.fenrevo.image.core;

import biz.fenrevo.image.api.ImageToPdfService;
import biz.fenrevo.image.api.ImagingService;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

/**
 * Helper for PDF file creation based on one or several images separately on a pages.
 */
public class ImageToPdfServiceImpl implements ImageToPdfService {

  /**
   * Uses the same logger name as ImagingServiceImpl, so warnings from both classes go to one
   * logger.
   */
  private static final Logger LOGGER = Logger.getLogger("biz.fenrevo.image");

  /**
   * PDF user space units are points, 72 per inch; both page builders end up with one image pixel
   * per point at this resolution.
   */
  private static final int PDF_DPI = 72;

  private static final float INCH_IN_MILLIMETRES = 25.4f;

  /**
   * Points per millimetre, about 2.835; for example 210 mm becomes 595.28 points and 297 mm
   * becomes 841.89, the size of an A4 page.
   */
  private static final float MM_TO_UNITS = PDF_DPI / INCH_IN_MILLIMETRES;

  /**
   * Supplies the RGB flattening and resizing done before each image is encoded; every page build
   * calls it, so it must not be null.
   */
  private final ImagingService imagingService;

  public ImageToPdfServiceImpl(final ImagingService imagingService) {
    this.imagingService = imagingService;
  }

  /**
   * Page size in points equals the image's pixel width and height, so an 800x600 image yields an
   * 800x600-point page that the image, drawn from the lower-left origin, fills exactly. The image
   * is flattened to RGB first because JPEG has no alpha channel, so transparent areas come out
   * white. Quality goes straight to the JPEG encoder, from 0 to 1.
   */
  private void addImageAsPdfPage(final BufferedImage image, final float quality, final PDDocument doc)
      throws IOException {
    float width = image.getWidth();
    float height = image.getHeight();
    PDPage page = new PDPage(new PDRectangle(width, height));
    doc.addPage(page);

    PDXObjectImage ximage = new PDJpeg(doc, imagingService.convertToRGB(image), quality);

    // Opened after the page is added to the document; closing it finishes the page content and has
    // to happen before the document is saved.
    PDPageContentStream content = new PDPageContentStream(doc, page);

    content.drawImage(ximage, 0, 0);

    content.close();
  }

  /**
   * Here width and height are millimetres. The page becomes width and height times MM_TO_UNITS,
   * and the image is stretched, ignoring its aspect ratio, to those sizes rounded to whole pixels.
   * For example, 210 x 297 mm gives a 595.28 x 841.89-point page and a 595 x 842-pixel image.
   */
  private void addImageAsPdfPage(final BufferedImage image, final float quality, final PDDocument doc,
      final float width, final float height)
      throws IOException {
    float widthInUnits = width * MM_TO_UNITS;
    float heightInUnits = height * MM_TO_UNITS;
    PDPage page = new PDPage(new PDRectangle(widthInUnits, heightInUnits));
    doc.addPage(page);

    // Converting before resizing means resizeImage gets an image without alpha and therefore
    // builds an opaque RGB target.
    PDXObjectImage ximage = new PDJpeg(doc,
        imagingService.resizeImage(imagingService.convertToRGB(image), Math.round(widthInUnits),
            Math.round(heightInUnits)),
        quality);

    PDPageContentStream content = new PDPageContentStream(doc, page);

    content.drawImage(ximage, 0, 0);

    content.close();
  }

  /**
   * Failures are logged at WARNING and rethrown unchecked; os may then hold partial output.
   */
  @Override
  public void imageAsPdf(final BufferedImage image, final float quality, final OutputStream os) {

    // Stays null if the constructor throws, which lets the finally block skip closing.
    PDDocument doc = null;
    try {
      doc = new PDDocument();
      addImageAsPdfPage(image, quality, doc);

      // With PDFBox 1.x, save can throw COSVisitorException as well as IOException; each is logged
      // and wrapped in an unchecked exception, so callers need no checked handling.
      doc.save(os);

      doc.close();
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "PDF cannot be created.", e);
      throw new UncheckedIOException("PDF cannot be created.", e);
    } catch (COSVisitorException e) {
      LOGGER.log(Level.WARNING, "PDF cannot be written to the output.", e);
      throw new RuntimeException("PDF cannot be written to the output.", e);
    } finally {
      // Runs on every exit; a failure to close is only logged here, so it never replaces an
      // exception that is already propagating.
      if (doc != null) {
        try {
          doc.close();
        } catch (IOException e) {
          LOGGER.log(Level.WARNING, "PDF document cannot be closed.", e);
        }
      }
    }
  }

  /**
   * Same flow as the pixel-sized variant, but the page is width x height millimetres and the image
   * is scaled to fill it.
   */
  @Override
  public void imageAsPdf(final BufferedImage image, final float quality, final OutputStream os, final float width,
      final float height) {

    PDDocument doc = null;
    try {
      doc = new PDDocument();
      addImageAsPdfPage(image, quality, doc, width, height);

      doc.save(os);

      doc.close();
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "PDF cannot be created.", e);
      throw new UncheckedIOException("PDF cannot be created.", e);
    } catch (COSVisitorException e) {
      LOGGER.log(Level.WARNING, "PDF cannot be written to the output.", e);
      throw new RuntimeException("PDF cannot be written to the output.", e);
    } finally {
      if (doc != null) {
        try {
          doc.close();
        } catch (IOException e) {
          LOGGER.log(Level.WARNING, "PDF document cannot be closed.", e);
        }
      }
    }
  }

  /**
   * All images go into one document, one page each in list order, and each page is sized to its
   * own image. An empty list still saves a document with zero pages. A failure on any image stops
   * the loop before save, so this method writes nothing to os in that case.
   */
  @Override
  public void imageListAsPdf(final List<BufferedImage> images, final float quality, final OutputStream os) {
    PDDocument doc = null;
    try {
      doc = new PDDocument();

      for (BufferedImage image : images) {
        addImageAsPdfPage(image, quality, doc);
      }

      doc.save(os);

      doc.close();
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "PDF cannot be created.", e);
      throw new UncheckedIOException("PDF cannot be created.", e);
    } catch (COSVisitorException e) {
      LOGGER.log(Level.WARNING, "PDF cannot be written to the output.", e);
      throw new RuntimeException("PDF cannot be written to the output.", e);
    } finally {
      if (doc != null) {
        try {
          doc.close();
        } catch (IOException e) {
          LOGGER.log(Level.WARNING, "PDF document cannot be closed.", e);
        }
      }
    }
  }

  /**
   * Every page gets the same millimetre size whatever each image's own shape, so images with other
   * proportions are stretched.
   */
  @Override
  public void imageListAsPdf(final List<BufferedImage> images, final float quality, final OutputStream os,
      final float width, final float height) {
    PDDocument doc = null;
    try {
      doc = new PDDocument();

      for (BufferedImage image : images) {
        addImageAsPdfPage(image, quality, doc, width, height);
      }

      doc.save(os);

      doc.close();
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "PDF cannot be created.", e);
      throw new UncheckedIOException("PDF cannot be created.", e);
    } catch (COSVisitorException e) {
      LOGGER.log(Level.WARNING, "PDF cannot be written to the output.", e);
      throw new RuntimeException("PDF cannot be written to the output.", e);
    } finally {
      if (doc != null) {
        try {
          doc.close();
        } catch (IOException e) {
          LOGGER.log(Level.WARNING, "PDF document cannot be closed.", e);
        }
      }
    }
  }

}
