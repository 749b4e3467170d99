// Stand-in (stubs/): Android's PdfDocument, whose native code Robolectric lacks: a real PDF written by Apache PDFBox.
package ro.alrezo.pdfviewer.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** PdfDocument whose pages record Canvas calls and are written as a real PDF by PDFBox; text in DroidSans, embedded. */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
  private final List<RecordingCanvas> finished = new ArrayList<>();
  private PdfDocument.Page current;
  private RecordingCanvas currentCanvas;
  private boolean closed;

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    throwIfClosed();
    if (current != null) throw new IllegalStateException("current page not finished!");
    if (info == null) throw new IllegalArgumentException("page cannot be null");
    currentCanvas = new RecordingCanvas(info.getPageWidth(), info.getPageHeight());
    current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, currentCanvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    return current;
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    throwIfClosed();
    if (page == null) throw new IllegalArgumentException("page cannot be null");
    if (page != current) throw new IllegalStateException("invalid page");
    pages.add(page.getInfo());
    finished.add(currentCanvas);
    ReflectionHelpers.setField(page, "mCanvas", null); // like Page.finish(): getCanvas() is null afterwards
    current = null;
    currentCanvas = null;
  }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    throwIfClosed();
    if (current != null) throw new IllegalStateException("current page not finished!");
    if (out == null) throw new IllegalArgumentException("out cannot be null!");
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try (PDDocument doc = new PDDocument()) {
      for (RecordingCanvas c : finished) c.emit(doc);
      doc.save(buf); // PDFBox closes the stream it saves to; the framework does not
    }
    out.write(buf.toByteArray());
  }

  @Implementation
  protected List<PdfDocument.PageInfo> getPages() {
    return Collections.unmodifiableList(pages);
  }

  @Implementation
  protected void close() {
    closed = true;
    current = null;
  }

  private void throwIfClosed() {
    if (closed) throw new IllegalStateException("document is closed!");
  }

  /** Canvas handed out by Page.getCanvas(); coordinates are PDF points, origin top-left. */
  public static final class RecordingCanvas extends Canvas {
    interface Op { void emit(PDDocument doc, PDPageContentStream cs) throws IOException; }

    private final int width, height;
    /**
     * Only drawColor, drawRect, drawText and drawBitmap add to this list; any other Canvas call,
     * such as a path, line, oval or clip, is not overridden, so unlike the platform canvas it
     * leaves no trace in the written PDF.
     */
    private final List<Op> ops = new ArrayList<>();
    private final Deque<AffineTransform> stack = new ArrayDeque<>();
    private AffineTransform ctm = new AffineTransform();
    public final List<String> texts = new ArrayList<>(); // handy for assertions

    RecordingCanvas(int width, int height) { this.width = width; this.height = height; }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    /**
     * Only the matrix is saved and restored here, because clips are not tracked at all, and the
     * flags argument is ignored; the platform canvas saves the clip as well.
     */
    @Override public int save() { stack.push(new AffineTransform(ctm)); return stack.size(); }
    @Override public int save(int flags) { return save(); }
    @Override public int getSaveCount() { return stack.size() + 1; }
    @Override public void restore() {
      if (stack.isEmpty()) throw new IllegalStateException("Underflow in restore - more restores than saves");
      ctm = stack.pop();
    }
    @Override public void restoreToCount(int n) { while (getSaveCount() > Math.max(n, 1)) restore(); }
    @Override public void translate(float dx, float dy) { ctm.translate(dx, dy); }
    @Override public void scale(float sx, float sy) { ctm.scale(sx, sy); }
    @Override public void rotate(float degrees) { ctm.rotate(Math.toRadians(degrees)); }
    @Override public void skew(float sx, float sy) { ctm.shear(sx, sy); }
    @Override public void concat(Matrix m) { if (m != null) ctm.concatenate(awt(m)); }
    @Override public void setMatrix(Matrix m) { ctm = m == null ? new AffineTransform() : awt(m); }
    @Override public void getMatrix(Matrix m) {
      double[] d = new double[6];
      ctm.getMatrix(d); // m00 m10 m01 m11 m02 m12
      m.setValues(new float[] {(float) d[0], (float) d[2], (float) d[4], (float) d[1], (float) d[3], (float) d[5], 0, 0, 1});
    }

    @Override public void drawColor(int color) {
      record(new AffineTransform(), color, (doc, cs) -> { cs.addRect(0, 0, width, height); cs.fill(); });
    }
    @Override public void drawRect(RectF r, Paint p) { drawRect(r.left, r.top, r.right, r.bottom, p); }
    @Override public void drawRect(Rect r, Paint p) { drawRect(r.left, r.top, r.right, r.bottom, p); }
    @Override public void drawRect(float l, float t, float r, float b, Paint p) {
      Paint.Style style = p.getStyle();
      float stroke = p.getStrokeWidth();
      record(ctm, p.getColor(), (doc, cs) -> {
        // A stroke width of 0, which Android draws as a one-pixel hairline, becomes 0.1 points
        // here.
        cs.setLineWidth(Math.max(stroke, 0.1f));
        cs.addRect(l, t, r - l, b - t);
        if (style == Paint.Style.FILL) cs.fill();
        else if (style == Paint.Style.STROKE) cs.stroke();
        else cs.fillAndStroke();
      });
    }
    @Override public void drawText(String text, int start, int end, float x, float y, Paint p) {
      drawText(text.substring(start, end), x, y, p);
    }
    @Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint p) {
      drawText(text.subSequence(start, end).toString(), x, y, p);
    }
    @Override public void drawText(char[] text, int index, int count, float x, float y, Paint p) {
      drawText(new String(text, index, count), x, y, p);
    }
    @Override public void drawText(String text, float x, float y, Paint p) {
      texts.add(text);
      float size = p.getTextSize();
      Paint.Align align = p.getTextAlign();
      record(ctm, p.getColor(), (doc, cs) -> {
        // Text always uses the embedded DroidSans at the paint's size, colour and alignment; the
        // paint's typeface, style and stroke settings are ignored, unlike Android, which draws
        // with them.
        PDFont font = font(doc);
        String safe = encodable(font, text);
        float w = font.getStringWidth(safe) / 1000f * size;
        float x0 = align == Paint.Align.CENTER ? x - w / 2 : align == Paint.Align.RIGHT ? x - w : x;
        cs.beginText();
        cs.setFont(font, size);
        cs.setTextMatrix(new org.apache.pdfbox.util.Matrix(1, 0, 0, -1, x0, y)); // un-flip glyphs
        cs.showText(safe);
        cs.endText();
      });
    }
    @Override public void drawBitmap(Bitmap b, float left, float top, Paint p) {
      drawBitmap(b, null, new RectF(left, top, left + b.getWidth(), top + b.getHeight()), p);
    }
    @Override public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) { drawBitmap(b, src, new RectF(dst), p); }
    @Override public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) {
      Rect s = src != null ? src : new Rect(0, 0, b.getWidth(), b.getHeight());
      int[] px = new int[s.width() * s.height()]; // copy now: callers often recycle the bitmap right after
      b.getPixels(px, 0, s.width(), s.left, s.top, s.width(), s.height());
      BufferedImage img = new BufferedImage(s.width(), s.height(), BufferedImage.TYPE_INT_ARGB);
      img.setRGB(0, 0, s.width(), s.height(), px, 0, s.width());
      RectF d = new RectF(dst);
      record(ctm, p == null ? 0xFF000000 : p.getAlpha() << 24, (doc, cs) -> { // only the paint's alpha matters
        PDImageXObject x = LosslessFactory.createFromImage(doc, img);
        cs.drawImage(x, new org.apache.pdfbox.util.Matrix(d.width(), 0, 0, -d.height(), d.left, d.bottom));
      });
    }

    private void record(AffineTransform at, int argb, Op body) {
      AffineTransform t = new AffineTransform(1, 0, 0, -1, 0, height); // y-down canvas -> PDF user space
      t.concatenate(at);
      ops.add((doc, cs) -> {
        cs.transform(new org.apache.pdfbox.util.Matrix(t));
        int alpha = argb >>> 24;
        if (alpha < 255) {
          PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
          gs.setNonStrokingAlphaConstant(alpha / 255f);
          gs.setStrokingAlphaConstant(alpha / 255f);
          cs.setGraphicsStateParameters(gs);
        }
        java.awt.Color c = new java.awt.Color(argb & 0xFFFFFF);
        cs.setNonStrokingColor(c);
        cs.setStrokingColor(c);
        body.emit(doc, cs);
      });
    }

    void emit(PDDocument doc) throws IOException {
      PDPage page = new PDPage(new PDRectangle(width, height));
      doc.addPage(page);
      try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
        for (Op op : ops) {
          cs.saveGraphicsState();
          op.emit(doc, cs);
          cs.restoreGraphicsState();
        }
      }
    }

    private static final Map<PDDocument, PDFont> FONTS = new WeakHashMap<>();

    /** DroidSans (on the class path through nativeruntime-dist-compat): Latin with Romanian letters. */
    private static PDFont font(PDDocument doc) throws IOException {
      PDFont f = FONTS.get(doc);
      if (f == null) {
        try (InputStream in = ShadowPdfDocument.class.getClassLoader().getResourceAsStream("fonts/DroidSans.ttf")) {
          f = PDType0Font.load(doc, in);
        }
        FONTS.put(doc, f);
      }
      return f;
    }

    private static String encodable(PDFont font, String s) { // replace what the font cannot show
      StringBuilder sb = new StringBuilder();
      s.codePoints().forEach(cp -> {
        String ch = new String(Character.toChars(cp));
        // A character the font cannot encode becomes '?' here, whereas Android falls back to
        // another font to draw it.
        try { font.encode(ch); sb.append(ch); } catch (IllegalArgumentException | IOException e) { sb.append('?'); }
      });
      return sb.toString();
    }

    private static AffineTransform awt(Matrix m) {
      float[] v = new float[9];
      m.getValues(v);
      return new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
          v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
    }
  }
}
