// Stand-in (stubs/): the query routing that a device's content resolver gives a DocumentsProvider.
package ro.alrezo.pdfviewer.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Stand-in for the device's content resolver query path of DocumentsProvider.
 * ShadowContentResolver.query() calls the provider's 5-argument query(), which DocumentsProvider
 * makes final and throws "Pre-Android-O query format not supported"; route it to the Bundle form.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
  @RealObject private DocumentsProvider realProvider;

  @Implementation
  protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return realProvider.query(uri, projection,
        ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
  }
}
