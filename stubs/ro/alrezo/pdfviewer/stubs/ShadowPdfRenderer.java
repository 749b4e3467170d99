// Stand-in (stubs/): Android's PdfRenderer, whose native code Robolectric lacks: rendering by Apache PDFBox.
package ro.alrezo.pdfviewer.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer): a Robolectric shadow that rasterises real pages with Apache PDFBox. Register ShadowPdfRenderer$ShadowPage too. */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer realRenderer;
  private ParcelFileDescriptor input;
  private PDDocument document;
  private PDFRenderer rasterizer;
  private PdfRenderer.Page currentPage;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    open(input, null);
  }

  @Implementation(minSdk = 35)
  protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
    open(input, params == null ? null : params.getPassword());
  }

  private void open(ParcelFileDescriptor in, String password) throws IOException {
    if (in == null) throw new NullPointerException("input cannot be null");
    byte[] bytes = readAll(in);
    try {
      document = password == null ? PDDocument.load(bytes) : PDDocument.load(bytes, password);
    } catch (InvalidPasswordException e) {
      throw new SecurityException("Password required to access document", e);
    } catch (IOException e) {
      throw new IOException("Unable to load the document!", e);
    }
    input = in;
    rasterizer = new PDFRenderer(document);
  }

  /** Positional read through the descriptor; does not move or close it. */
  static byte[] readAll(ParcelFileDescriptor pfd) throws IOException {
    FileChannel ch = new FileInputStream(pfd.getFileDescriptor()).getChannel(); // never close: shares the fd
    ByteBuffer buf = ByteBuffer.allocate((int) ch.size());
    while (buf.hasRemaining() && ch.read(buf, buf.position()) > 0) {}
    return buf.array();
  }

  @Implementation
  protected int getPageCount() {
    throwIfClosed();
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    throwIfClosed();
    if (currentPage != null) throw new IllegalStateException("Current page not closed"); // pre-V rule
    if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
    currentPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    return currentPage;
  }

  @Implementation
  protected boolean shouldScaleForPrinting() {
    throwIfClosed();
    // Always true here, whereas Android returns the document's own print-scaling preference, which
    // can be false.
    return true;
  }

  @Implementation
  protected void close() {
    throwIfClosed();
    try {
      document.close();
      input.close(); // PdfRenderer owns its descriptor
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    document = null;
  }

  private void throwIfClosed() {
    if (document == null) throw new IllegalStateException("Document already closed");
  }

  /** Page size in points, as the device reports it (rotation applied, truncated to int). */
  private int[] pageSize(int index) {
    PDPage p = document.getPage(index);
    PDRectangle box = p.getCropBox();
    boolean swap = p.getRotation() % 180 != 0;
    int w = (int) box.getWidth(), h = (int) box.getHeight();
    return swap ? new int[] {h, w} : new int[] {w, h};
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private ShadowPdfRenderer owner;
    private int index;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      this.owner = Shadow.extract(renderer);
      this.index = index;
    }

    @Implementation protected int getIndex() { return index; }
    @Implementation protected int getWidth() { return owner.pageSize(index)[0]; }
    @Implementation protected int getHeight() { return owner.pageSize(index)[1]; }

    @Implementation
    protected void render(Bitmap dest, Rect clip, Matrix transform, int renderMode) {
      throwIfClosed();
      if (dest.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
      if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
        throw new IllegalArgumentException("Unsupported render mode");
      }
      int bw = dest.getWidth(), bh = dest.getHeight();
      Rect c = clip != null ? clip : new Rect(0, 0, bw, bh);
      if (c.left < 0 || c.top < 0 || c.right > bw || c.bottom > bh) throw new IllegalArgumentException("destBounds not in destination");
      AffineTransform at;
      if (transform == null) { // stretch the page over the clip, like the framework
        at = new AffineTransform();
        at.translate(c.left, c.top);
        at.scale(c.width() / (double) getWidth(), c.height() / (double) getHeight());
      } else {
        if (!transform.isAffine()) throw new IllegalArgumentException("transform not affine");
        float[] v = new float[9];
        transform.getValues(v);
        at = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
            v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
      }
      BufferedImage layer = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = layer.createGraphics();
      g.setBackground(new java.awt.Color(0, 0, 0, 0)); // PDFBox clears the page rect with this
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.clipRect(c.left, c.top, c.width(), c.height());
      g.transform(at);
      try {
        // Pixels come from PDFBox's Java2D renderer rather than the PDFium engine the platform
        // uses, so exact pixels, antialiasing and glyph shapes can differ from a device.
        owner.rasterizer.renderPageToGraphics(index, g, 1f, 1f,
            renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      } finally {
        g.dispose();
      }
      // Composite the page over the bitmap's current pixels (the framework does not paint a page background).
      int[] px = new int[bw * bh];
      dest.getPixels(px, 0, bw, 0, 0, bw, bh);
      BufferedImage base = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);
      base.setRGB(0, 0, bw, bh, px, 0, bw);
      Graphics2D bg = base.createGraphics();
      bg.drawImage(layer, 0, 0, null);
      bg.dispose();
      base.getRGB(0, 0, bw, bh, px, 0, bw);
      dest.setPixels(px, 0, bw, 0, 0, bw, bh);
    }

    @Implementation
    protected void close() {
      throwIfClosed();
      closed = true;
      owner.currentPage = null;
    }

    private void throwIfClosed() {
      if (closed) throw new IllegalStateException("Already closed");
      owner.throwIfClosed();
    }
  }
}
