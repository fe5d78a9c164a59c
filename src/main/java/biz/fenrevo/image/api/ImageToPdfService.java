package biz.fenrevo.image.api;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.List;

/**
 * Helper to create PDFs from images. Adding images to existng PDF files is not supported.
 */
public interface ImageToPdfService {

  /**
   * Writes an image to the given stream as a PDF file with a single page. The PDF page will have the page size of the
   * image where one pixel of the image is assumed to be 1/72 inches on the resulting page (72 DPI).
   * 
   * @param image
   *          The image of a single page.
   * @param quality
   *          The quality of the image 0 is min and 1 is max quality.
   * @param os
   *          The OutputStream where the PDF file will be stored.
   */
  void imageAsPdf(BufferedImage image, float quality, OutputStream os);

  /**
   * Writes an image to the given stream as a PDF file with a single page. It is the same as the
   * {@link #imageAsPdf(BufferedImage, float, OutputStream)} method but the result will have the page size if
   * {@code widthInMM} and {@code heightInMM}.
   * 
   * @param image
   *          The image of a single page.
   * @param quality
   *          The quality of the image 0 is min and 1 is max quality.
   * @param os
   *          The OutputStream where the PDF file will be stored.
   * @param widthInMM
   *          The width of the page in millimetres.
   * @param heightInMM
   *          The height of the page in millimetres.
   */
  void imageAsPdf(BufferedImage image, float quality, OutputStream os, float widthInMM, float heightInMM);

  /**
   * Writes several images to the given stream as a PDF file. For each image a separate page will be created. Other
   * details are the same as with {@link #imageAsPdf(BufferedImage, float, OutputStream)}.
   * 
   * @param images
   *          The list of images. For each image a new page will be added to the PDF.
   * @param quality
   *          The quality of the images 0 is min and 1 is max quality.
   * @param os
   *          The OutputStream where the PDF file will be stored.
   */
  void imageListAsPdf(List<BufferedImage> images, float quality, OutputStream os);

  /**
   * Writes several images to the given stream as a PDF file. For each image a separate page will be created. It is the
   * same as the {@link #imageListAsPdf(List, float, OutputStream)} method but the results will have the page size if
   * {@code widthInMM} and {@code heightInMM}.
   * 
   * @param images
   *          The list of images. For each image a new page will be added to the PDF.
   * @param quality
   *          The quality of the images 0 is min and 1 is max quality.
   * @param os
   *          The OutputStream where the PDF file will be stored.
   * @param widthInMM
   *          The width of the page in millimetres.
   * @param heightInMM
   *          The height of the page in millimetres.
   */
  void imageListAsPdf(List<BufferedImage> images, float quality, OutputStream os, float widthInMM, float heightInMM);
}
