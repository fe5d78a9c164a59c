/*
 * Provides Java2D image operations: drawing text, flattening to opaque RGB, building a transparent
 * image sized to a string, compositing one image onto another, and scaling or cropping to a target
 * size. Measuring and drawing text work together: createTextImage measures the string on a scratch
 * graphics context, sizes a new ARGB image from those bounds, then calls addText to draw into it.
 * Both resize methods use hasAlpha to choose between an ARGB and an RGB target, so transparency
 * survives scaling. addText and overlay draw into the image they are given and return it, while
 * the other operations create new images. The exception is convertToRGB, which returns its input
 * unchanged when it is already TYPE_INT_RGB.
 */
package biz.fenrevo.image.core;

import biz.fenrevo.image.api.ImagingService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImagingServiceImpl implements ImagingService {

  private static final Logger LOGGER = Logger.getLogger("biz.fenrevo.image");

  /**
   * Divisor for halving the excess width when resizePortrait centres a crop.
   */
  private static final int TWO = 2;

  /**
   * For a BufferedImage the answer comes from its color model. For any other Image, a PixelGrabber
   * fetches one pixel without forcing RGB, so the grabber reports the source's own color model.
   */
  public static boolean hasAlpha(final Image image) {
    // If buffered image, the color model is readily available
    if (image instanceof BufferedImage) {
      BufferedImage bimage = (BufferedImage) image;
      return bimage.getColorModel().hasAlpha();
    } else {
      // Use a pixel grabber to retrieve the image's color model;
      // grabbing a single pixel is usually sufficient
      PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
      try {
        pg.grabPixels();
      } catch (InterruptedException e) {
        LOGGER.log(Level.WARNING, "Error on grabPixels()", e);
      }
      // Get the image's color model
      ColorModel cm = pg.getColorModel();
      return cm.hasAlpha();
    }
  }

  /**
   * Draws into the given image and returns that same image. startY is the top of the text, not its
   * baseline: getStringBounds reports y relative to the baseline, negative above it, so
   * subtracting it moves the baseline down by the ascent. For example, a bounds y of -12 with
   * startY 5 puts the baseline at 17.
   */
  @Override
  public BufferedImage addText(final BufferedImage image, final int startX, final int startY, final String text,
      final Font font,
      final Color textColor,
      final boolean antialias) {

    Graphics2D graphics = image.createGraphics();

    // Without the flag, the graphics keeps its default antialiasing setting.
    if (antialias) {
      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    FontRenderContext frc = graphics.getFontRenderContext();

    Rectangle2D bounds = font.getStringBounds(text, frc);

    graphics.setFont(font);
    graphics.setColor(textColor);
    graphics.drawString(text, startX, startY - (int) bounds.getY());

    graphics.dispose();

    return image;
  }

  @Override
  public BufferedImage convertToRGB(final BufferedImage image) {
    BufferedImage result = null;

    // Only TYPE_INT_RGB itself passes through as the same instance; other RGB layouts such as
    // TYPE_3BYTE_BGR are still copied.
    if (image.getType() == BufferedImage.TYPE_INT_RGB) {
      result = image;
    } else {
      result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);

      Graphics2D graphics = result.createGraphics();

      // Painting white first makes transparent or partly transparent pixels blend onto white when
      // the source is drawn over it.
      graphics.setColor(Color.WHITE);
      graphics.fillRect(0, 0, image.getWidth(), image.getHeight());

      graphics.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);

      graphics.dispose();
    }

    return result;
  }

  @Override
  public BufferedImage createTextImage(final String text, final Font font, final Color textColor,
      final boolean antialias) {
    // With Integer.MAX_VALUE as both limits, Math.min always picks the measured size, so the image
    // is never capped.
    return createTextImage(text, font, textColor, antialias, Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public BufferedImage createTextImage(final String text, final Font font, final Color textColor,
      final boolean antialias,
      final int maxWidth,
      final int maxHeight) {

    // The 1x1 image exists only to obtain a FontRenderContext for measuring; it is replaced once
    // the real size is known.
    BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    Graphics2D graphics = bi.createGraphics();

    FontRenderContext frc = graphics.getFontRenderContext();

    Rectangle2D bounds = font.getStringBounds(text, frc);

    graphics.dispose();

    // For a measured width of 57.6 and a maxWidth of 40, (int) 57.6 + 1 = 58 is capped to 40,
    // which clips the right part of the text.
    int width = Math.min(maxWidth, (int) bounds.getWidth() + 1);
    int height = Math.min(maxHeight, (int) bounds.getHeight() + 1);

    // ARGB with no fill leaves the background transparent, so only the glyphs show when the image
    // is overlaid.
    bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

    // Drawing at 0,0 depends on addText treating startY as the top, so the ascent falls inside the
    // image.
    addText(bi, 0, 0, text, font, textColor, antialias);

    return bi;
  }

  /**
   * drawImage respects the upper image's alpha and drops any part outside the lower image's
   * bounds; the lower image is modified in place.
   */
  @Override
  public BufferedImage overlay(final BufferedImage lowerImage, final BufferedImage upperImage, final int startX,
      final int startY) {

    Graphics2D graphics = lowerImage.createGraphics();

    graphics.drawImage(upperImage, startX, startY, null);

    graphics.dispose();
    return lowerImage;
  }

  /**
   * Stretches the image to exactly newWidth x newHeight with bilinear interpolation, ignoring
   * aspect ratio, and keeps an alpha channel only when the source has one.
   */
  @Override
  public BufferedImage resizeImage(final BufferedImage original, final int newWidth, final int newHeight) {
    BufferedImage dimg;

    if (hasAlpha(original)) {
      dimg = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
    } else {
      dimg = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
    }

    Graphics2D g = (Graphics2D) dimg.getGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    g.drawImage(original, 0, 0, newWidth, newHeight, null);

    g.dispose();

    return dimg;
  }

  /**
   * Fills a preferredWidth x preferredHeight image by cropping the source, either centred
   * horizontally or keeping its top part, rather than stretching it.
   */
  @Override
  public BufferedImage resizePortrait(final BufferedImage img, final int preferredWidth, final int preferredHeight) {

    double preferredRatio = (double) preferredWidth / preferredHeight;

    int w = img.getWidth();
    int h = img.getHeight();
    double ratio = (double) w / h;

    int offsetX = 0;
    int resizedW, resizedH;
    double scale;
    // Wider than the target: scale to full height, then crop equal amounts from left and right.
    // For 400x200 into 100x100, scale is 0.5, resizedW is 200 and offsetX = ((200 - 100) / 2) /
    // 0.5 = 100.
    if (ratio > preferredRatio) {
      scale = (double) preferredHeight / h;
      resizedW = (int) Math.floor(w * scale);
      resizedH = preferredHeight;

      offsetX = (int) (((resizedW - preferredWidth) / TWO) / scale);
    } else {
      if (ratio > preferredRatio) {
        scale = (double) preferredWidth / w;
        resizedW = preferredWidth;
        resizedH = (int) Math.floor(h * scale);
      } else {
        // Not wider than the target: scale by width and keep the top of the image. For 100x300
        // into 100x100, scale is 1 and source rows 0 to 100 are used, cropping the bottom.
        resizedW = preferredWidth;
        resizedH = preferredHeight;
        scale = (double) preferredWidth / w;
      }
    }

    BufferedImage dimg;

    if (hasAlpha(img)) {
      dimg = new BufferedImage(preferredWidth, preferredHeight, BufferedImage.TYPE_INT_ARGB);
    } else {
      dimg = new BufferedImage(preferredWidth, preferredHeight, BufferedImage.TYPE_INT_RGB);
    }

    Graphics2D g = (Graphics2D) dimg.getGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    // Dividing the resized size by scale maps it back to source pixels, and the crop offset is
    // taken off both sides of x. In the 400x200 example, sx2 = 400, so source columns 100 to 300
    // are drawn.
    int sx2 = (int) Math.round(resizedW / scale);
    int sy2 = (int) Math.round(resizedH / scale);

    g.drawImage(img, 0, 0, preferredWidth, preferredHeight, offsetX, 0, sx2 - offsetX, sy2, null);

    g.dispose();

    return dimg;
  }
}
