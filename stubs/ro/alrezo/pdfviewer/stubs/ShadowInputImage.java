// Stand-in (stubs/): ML Kit's InputImage.fromBitmap, which needs an ML Kit context on the JVM.
package ro.alrezo.pdfviewer.stubs;

import android.graphics.Bitmap;
import com.google.mlkit.vision.common.InputImage;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Real InputImage.fromBitmap logs through MlKitContext (ISE "MlKitContext has not been initialized"); build it via its private ctor instead. */
@Implements(InputImage.class)
public class ShadowInputImage {
  @Implementation
  protected static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return ReflectionHelpers.callConstructor(InputImage.class,
        ClassParameter.from(Bitmap.class, bitmap), ClassParameter.from(int.class, rotationDegrees));
  }
}
