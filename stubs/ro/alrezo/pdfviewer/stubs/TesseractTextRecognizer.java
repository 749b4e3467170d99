// Stand-in (stubs/): ML Kit's TextRecognizer, backed by tesseract.
package ro.alrezo.pdfviewer.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.interfaces.Detector;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;
import java.nio.ByteBuffer;

/** Real ML Kit TextRecognizer interface, backed by tesseract. OCR runs in the caller thread; listeners still go through the real Task. */
public class TesseractTextRecognizer implements TextRecognizer {
  private volatile boolean closed;

  @Override public Task<Text> process(InputImage image) {
    TaskCompletionSource<Text> tcs = new TaskCompletionSource<>();
    try {
      if (closed) throw new IllegalStateException("This detector is already closed!");
      Bitmap b = image.getBitmapInternal();
      if (b == null) throw new IllegalArgumentException("only InputImage.fromBitmap is supported");
      tcs.setResult(TesseractOcr.recognize(b));
    } catch (Exception e) { tcs.setException(e); }
    return tcs.getTask();
  }
  @Override public Task<Text> process(Bitmap bitmap, int rotation) { return process(InputImage.fromBitmap(bitmap, rotation)); }
  /**
   * ML Kit's recognizer also accepts MlImage, media Image and ByteBuffer input; each of those
   * overloads throws UnsupportedOperationException here, so only bitmap-backed input is
   * recognised.
   */
  @Override public Task<Text> process(MlImage image) { throw new UnsupportedOperationException(); }
  @Override public Task<Text> process(Image image, int rotation) { throw new UnsupportedOperationException(); }
  @Override public Task<Text> process(Image image, int rotation, Matrix m) { throw new UnsupportedOperationException(); }
  @Override public Task<Text> process(ByteBuffer buf, int w, int h, int rot, int fmt) { throw new UnsupportedOperationException(); }
  @Override public int getDetectorType() { return Detector.TYPE_TEXT_RECOGNITION; }
  @Override public Feature[] getOptionalFeatures() { return new Feature[0]; }
  @Override public void close() { closed = true; }
}
