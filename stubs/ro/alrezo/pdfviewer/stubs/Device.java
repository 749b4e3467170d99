// Stand-in (stubs/): what a device does at launch and Robolectric does not, plus a storage folder picked with the system picker.
package ro.alrezo.pdfviewer.stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;
import java.io.File;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Starts the manifest's content providers as a device does, and serves local folders as document trees. */
public final class Device {
  private Device() {}

  /** An online device (Wi-Fi), then FileProvider and androidx.startup (which initialises WorkManager). */
  public static void start(Context context) {
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    ShadowConnectivityManager network = Shadow.extract(cm);
    network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    ShadowNetworkCapabilities caps = Shadow.extract(wifi);
    caps.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    for (int c : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        NetworkCapabilities.NET_CAPABILITY_NOT_METERED}) caps.addCapability(c);
    network.setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    try {
      ProviderInfo files = context.getPackageManager().resolveContentProvider(context.getPackageName() + ".fileprovider", PackageManager.GET_META_DATA);
      Robolectric.buildContentProvider(FileProvider.class).create(files);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    // Each Robolectric run has a new application, but these singletons live as long as the JVM.
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    WorkManagerImpl.setDelegate(null);
    Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
  }

  /** Serves dir (created if needed) as a folder the system picker returned; gives its tree URI. */
  public static Uri folder(File dir) {
    dir.mkdirs();
    ProviderInfo info = new ProviderInfo();
    info.authority = "ro.alrezo.pdfviewer.stubs." + dir.getName().replaceAll("[^A-Za-z0-9]", "");
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    DirDocumentsProvider provider = Robolectric.buildContentProvider(DirDocumentsProvider.class).create(info).get();
    provider.rootDir = dir;
    return DocumentsContract.buildTreeDocumentUri(info.authority, DirDocumentsProvider.ROOT_ID);
  }
}
