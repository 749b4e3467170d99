// Stand-in (stubs/): ML Kit's TextRecognition.getClient, which needs the native library: hands out the tesseract recogniser.
package ro.alrezo.pdfviewer.stubs;

import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TextRecognition.class)
public class ShadowTextRecognition {
  @Implementation
  protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) { return new TesseractTextRecognizer(); }
}
