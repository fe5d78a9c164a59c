package biz.fenrevo.image.api;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;

public interface ImagingService {

  /**
   * Draws onto the given image and returns that same instance. startY is the top edge of the text,
   * not its baseline.
   */
  BufferedImage addText(BufferedImage image, int startX, int startY, String text, Font font, Color textColor,
      boolean antialias);

  /**
   * Converts the image to RGB with white background. If alpha channel present, the background will be white/transparent
   * in the RGB image.
   * 
   * @param image
   *          the original image that will be converted.
   * @return Returns the original image if it is in RGB format, otherwise creates and returns a new RGB image.
   *         <ul>
   *         <li>alpha channel converted to white if present</li>
   *         <li>all image type converted to RGB with white background.</li>
   *         </ul>
   */
  BufferedImage convertToRGB(BufferedImage image);

  BufferedImage createTextImage(String text, Font font, Color textColor, boolean antialias);

  /**
   * The result is the text bounds plus one pixel in each direction, capped at maxWidth and
   * maxHeight. Text beyond the cap is clipped.
   */
  BufferedImage createTextImage(String text, Font font, Color textColor, boolean antialias, int maxWidth, int maxHeight);

  /**
   * Draws the upper image to the lower image.
   * 
   * @return The lower image.
   */
  BufferedImage overlay(BufferedImage lowerImage, BufferedImage upperImage, int startX, int startY);

  BufferedImage resizeImage(BufferedImage original, int newWidth, int newHeight);

  /**
   * The result is always exactly preferredWidth by preferredHeight.
   */
  BufferedImage resizePortrait(BufferedImage img, int preferredWidth, int preferredHeight);

}
