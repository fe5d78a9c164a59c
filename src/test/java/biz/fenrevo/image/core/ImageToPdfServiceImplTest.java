/*
 * Tests the image-to-PDF service by writing into an in-memory stream, loading the bytes back with
 * PDFBox and checking page count, media box size and the embedded image. The pagesOf helper stores
 * the loaded document in a shared field so that assertSize and imageOf can read its pages, and
 * closeDocument closes it after each test. The last test instead writes to a stream that always
 * fails and catches log records through a handler on a package logger.
 */
package biz.fenrevo.image.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.fenrevo.image.api.ImageToPdfService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ImageToPdfServiceImplTest {

  private final ImageToPdfService service = new ImageToPdfServiceImpl(new ImagingServiceImpl());

  /**
   * A new TYPE_INT_ARGB image has every pixel zero, so it is fully transparent. This lets the
   * first test see which background the transparency is flattened onto.
   */
  private final BufferedImage wide = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);

  private final BufferedImage tall = new BufferedImage(120, 400, BufferedImage.TYPE_INT_RGB);

  /**
   * Set by pagesOf and closed after each test; it stays null in the failing-output test, which
   * loads nothing.
   */
  private PDDocument doc;

  @AfterEach
  void closeDocument() throws IOException {
    if (doc != null) {
      doc.close();
    }
  }

  /** Writes with the given call and reads the pages back. */
  private List<?> pagesOf(final Consumer<OutputStream> write) throws IOException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    write.accept(os);
    // The document is left open because the returned pages are read later in the test. Closing is
    // left to closeDocument.
    doc = PDDocument.load(new ByteArrayInputStream(os.toByteArray()));
    return doc.getDocumentCatalog().getAllPages();
  }

  private static void assertSize(final float width, final float height, final Object page) {
    PDRectangle box = ((PDPage) page).getMediaBox();
    // The tolerance covers millimetre sizes that are not whole points: 210 mm / 25.4 * 72 = 595.28
    // and 297 mm gives 841.89.
    assertEquals(width, box.getWidth(), 0.1f);
    assertEquals(height, box.getHeight(), 0.1f);
  }

  private static PDXObjectImage imageOf(final Object page) throws IOException {
    // Takes whichever image the resource map yields first, since each page under test holds one
    // image. If the page has no image, next() throws NoSuchElementException.
    return ((PDPage) page).findResources().getImages().values().iterator().next();
  }

  @Test
  void imageAsPdfHasOnePageOfTheImageSizeShowingTheImageOnWhite() throws IOException {
    List<?> pages = pagesOf(os -> service.imageAsPdf(wide, 1f, os));

    assertEquals(1, pages.size());
    assertSize(300, 200, pages.get(0));
    BufferedImage shown = imageOf(pages.get(0)).getRGBImage();
    assertEquals(300, shown.getWidth());
    // The low byte is blue. A value above 0xF0 at the bottom-right pixel means the transparent
    // pixel came out near white, not black.
    assertTrue((shown.getRGB(299, 199) & 0xFF) > 0xF0);
  }

  @Test
  void imageAsPdfInMillimetresHasOnePageOfThatSizeWithTheImageResized() throws IOException {
    List<?> pages = pagesOf(os -> service.imageAsPdf(wide, 1f, os, 210, 297));

    assertEquals(1, pages.size());
    assertSize(595.3f, 841.9f, pages.get(0));
    PDXObjectImage shown = imageOf(pages.get(0));
    // The embedded image is the page size in whole points: 595.28 becomes 595 and 841.89 becomes
    // 842, so the size is rounded rather than cut.
    assertEquals(595, shown.getWidth());
    assertEquals(842, shown.getHeight());
  }

  @Test
  void imageListAsPdfHasAPageOfEachImageSize() throws IOException {
    List<?> pages = pagesOf(os -> service.imageListAsPdf(Arrays.asList(wide, tall), 1f, os));

    assertEquals(2, pages.size());
    assertSize(300, 200, pages.get(0));
    assertSize(120, 400, pages.get(1));
  }

  @Test
  void imageListAsPdfInMillimetresGivesEveryPageThatSize() throws IOException {
    List<?> pages = pagesOf(os -> service.imageListAsPdf(Arrays.asList(wide, tall), 1f, os, 210, 297));

    assertEquals(2, pages.size());
    assertSize(595.3f, 841.9f, pages.get(0));
    assertSize(595.3f, 841.9f, pages.get(1));
  }

  @Test
  void aFailingOutputIsLoggedAtWarningAndThrownByEveryForm() {
    List<LogRecord> records = new ArrayList<>();
    Handler handler = new Handler() {
      @Override
      public void publish(final LogRecord record) {
        records.add(record);
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    // Stands in for a full disk: every write throws, so every form of the call fails while
    // writing.
    OutputStream full = new OutputStream() {
      @Override
      public void write(final int b) throws IOException {
        throw new IOException("disk full");
      }
    };
    List<BufferedImage> images = Arrays.asList(wide, tall);
    // Records from loggers below this name reach the handler through parent propagation.
    Logger logger = Logger.getLogger("biz.fenrevo.image");
    logger.addHandler(handler);
    try {
      // An IOException escaping the lambda would fail this assertion, so the failure must surface
      // as an unchecked exception.
      assertThrows(RuntimeException.class, () -> service.imageAsPdf(tall, 1f, full));
      assertThrows(RuntimeException.class, () -> service.imageAsPdf(tall, 1f, full, 210, 297));
      assertThrows(RuntimeException.class, () -> service.imageListAsPdf(images, 1f, full));
      assertThrows(RuntimeException.class, () -> service.imageListAsPdf(images, 1f, full, 210, 297));
    } finally {
      // Loggers are global, so the handler is removed even when an assertion fails, which keeps it
      // from catching records in other tests.
      logger.removeHandler(handler);
    }

    // Only the first record is checked; it may come from any of the four calls.
    assertEquals(Level.WARNING, records.get(0).getLevel());
  }
}
