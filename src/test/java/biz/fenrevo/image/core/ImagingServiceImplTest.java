/*
 * Tests the imaging helpers on small generated images and checks results by exact pixel colour.
 * The filled helper builds solid-colour images and overlays them into patterns. The countRgb
 * helper counts pixels of one colour in a range of rows, which turns placement and cropping into
 * counts. Several tests use assertSame or assertNotSame to tell which methods change and return
 * their argument and which build a new image.
 */
package biz.fenrevo.image.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.fenrevo.image.api.ImagingService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImagingServiceImplTest {

  private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 20);

  private final ImagingService service = new ImagingServiceImpl();

  /**
   * Fills the whole image with one colour, so that any change a later call draws can be found by
   * comparing against that colour.
   */
  private static BufferedImage filled(final int width, final int height, final int type, final Color color) {
    BufferedImage image = new BufferedImage(width, height, type);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(color);
    graphics.fillRect(0, 0, width, height);
    graphics.dispose();
    return image;
  }

  private static int countRgb(final BufferedImage image, final int fromRow, final int toRow, final int rgb) {
    int count = 0;
    for (int y = fromRow; y < toRow; y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        // The mask drops alpha, so callers pass colours such as 0x00FF00 without an alpha byte. It
        // also lets ARGB and RGB images be compared alike.
        count += (image.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
      }
    }
    return count;
  }

  @Test
  void addTextDrawsBelowStartYOntoTheSameImage() {
    BufferedImage image = filled(120, 60, BufferedImage.TYPE_INT_RGB, Color.BLACK);

    // The same instance comes back, so the text was drawn in place.
    assertSame(image, service.addText(image, 5, 20, "Hello", FONT, Color.WHITE, false));

    // With startY 20, rows 0 to 19 stay black and rows 20 to 29 gain white. So startY is the top
    // of the text, not its baseline.
    assertEquals(0, countRgb(image, 0, 20, 0xFFFFFF));
    assertTrue(countRgb(image, 20, 30, 0xFFFFFF) > 0);
  }

  @Test
  void convertToRgbKeepsIntRgbAndFlattensOthersOntoWhite() {
    BufferedImage rgb = filled(4, 4, BufferedImage.TYPE_INT_RGB, Color.RED);
    assertSame(rgb, service.convertToRGB(rgb));

    BufferedImage argb = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
    // Only pixel (0,0) is opaque red; the others stay transparent zero.
    argb.setRGB(0, 0, 0xFFFF0000);

    BufferedImage result = service.convertToRGB(argb);

    assertNotSame(argb, result);
    assertEquals(BufferedImage.TYPE_INT_RGB, result.getType());
    assertEquals(0xFFFF0000, result.getRGB(0, 0));
    // Opaque red passes through unchanged and the transparent corner becomes opaque white, so the
    // image is flattened onto white.
    assertEquals(0xFFFFFFFF, result.getRGB(3, 3));
  }

  @Test
  void createTextImageIsTheTextBoundsPlusOneAndCanBeCapped() {
    // The expected size is measured here from the font's own string bounds, independently of the
    // service.
    Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    FontRenderContext frc = graphics.getFontRenderContext();
    graphics.dispose();
    Rectangle2D bounds = FONT.getStringBounds("Hello", frc);

    BufferedImage image = service.createTextImage("Hello", FONT, Color.BLUE, true);

    // The cast truncates before adding one, so a width of 47.3 would give 48.
    assertEquals((int) bounds.getWidth() + 1, image.getWidth());
    assertEquals((int) bounds.getHeight() + 1, image.getHeight());
    assertTrue(countRgb(image, 0, image.getHeight(), 0x0000FF) > 0);

    // Both caps, 10 and 8, are smaller than the text bounds, so the result is exactly the caps.
    BufferedImage capped = service.createTextImage("Hello", FONT, Color.BLUE, true, 10, 8);

    assertEquals(10, capped.getWidth());
    assertEquals(8, capped.getHeight());
  }

  @Test
  void overlayDrawsTheUpperImageIntoTheLowerAtTheStartAndClips() {
    BufferedImage lower = filled(10, 10, BufferedImage.TYPE_INT_RGB, Color.WHITE);
    BufferedImage upper = filled(6, 6, BufferedImage.TYPE_INT_RGB, Color.RED);

    // The 6x6 upper image at (7,2) spans columns 7 to 12 and rows 2 to 7; columns 10 to 12 fall
    // outside the 10-wide lower image. The checks probe just left of the overlay, just above it,
    // its corner, its last drawn pixel and the row below.
    assertSame(lower, service.overlay(lower, upper, 7, 2));

    assertEquals(0xFFFFFFFF, lower.getRGB(6, 2));
    assertEquals(0xFFFFFFFF, lower.getRGB(7, 1));
    assertEquals(0xFFFF0000, lower.getRGB(7, 2));
    assertEquals(0xFFFF0000, lower.getRGB(9, 7));
    assertEquals(0xFFFFFFFF, lower.getRGB(9, 8));
  }

  @Test
  void resizeImageGivesTheExactSizeAndKeepsAlphaOnlyWhenPresent() {
    BufferedImage argb = service.resizeImage(new BufferedImage(40, 10, BufferedImage.TYPE_INT_ARGB), 15, 30);

    assertEquals(15, argb.getWidth());
    assertEquals(30, argb.getHeight());
    // An image with alpha keeps TYPE_INT_ARGB, while the opaque 3BYTE_BGR source becomes
    // TYPE_INT_RGB.
    assertEquals(BufferedImage.TYPE_INT_ARGB, argb.getType());

    BufferedImage bgr = service.resizeImage(new BufferedImage(40, 10, BufferedImage.TYPE_3BYTE_BGR), 15, 30);

    assertEquals(BufferedImage.TYPE_INT_RGB, bgr.getType());
  }

  @Test
  void resizePortraitCropsAWideSourceAtBothSidesAndANarrowOneAtTheBottom() {
    // A 400x200 red image with a green 200x200 centre covering columns 100 to 299.
    BufferedImage wide = filled(400, 200, BufferedImage.TYPE_INT_RGB, Color.RED);
    service.overlay(wide, filled(200, 200, BufferedImage.TYPE_INT_RGB, Color.GREEN), 100, 0);
    // A 100x200 red image with its top half green.
    BufferedImage narrow = filled(100, 200, BufferedImage.TYPE_INT_RGB, Color.RED);
    service.overlay(narrow, filled(100, 100, BufferedImage.TYPE_INT_RGB, Color.GREEN), 0, 0);

    for (BufferedImage source : new BufferedImage[] {wide, narrow}) {
      // At height 100 the wide source becomes 200 wide with green in columns 50 to 149, so cutting
      // 50 from each side leaves only green. The narrow source stays 100x200, so cutting the
      // bottom 100 rows leaves the green top. Either way all 10000 pixels are green.
      BufferedImage result = service.resizePortrait(source, 100, 100);

      assertEquals(100, result.getWidth());
      assertEquals(100, result.getHeight());
      assertEquals(100 * 100, countRgb(result, 0, 100, 0x00FF00));
    }
  }

  @Test
  void hasAlphaReadsBufferedImagesAndOtherImages() {
    BufferedImage argb = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
    BufferedImage rgb = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);

    assertTrue(ImagingServiceImpl.hasAlpha(argb));
    assertFalse(ImagingServiceImpl.hasAlpha(rgb));
    // getScaledInstance is declared to return a plain Image, so this exercises the branch for
    // images that are not known to be BufferedImage.
    assertTrue(ImagingServiceImpl.hasAlpha(argb.getScaledInstance(2, 2, Image.SCALE_DEFAULT)));
    assertFalse(ImagingServiceImpl.hasAlpha(rgb.getScaledInstance(2, 2, Image.SCALE_DEFAULT)));
  }
}
