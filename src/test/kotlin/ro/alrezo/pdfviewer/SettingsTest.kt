package ro.alrezo.pdfviewer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.biometric.BiometricManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import ro.alrezo.pdfviewer.stubs.Device
import java.time.Duration

class SettingsTest : AppTest() {
    /** Views of the lock gate, found by their text or hint. */
    private fun gateView(activity: android.app.Activity, label: String): TextView? {
        fun find(v: View): TextView? = if (v is TextView && (v.text.toString() == label || v.hint?.toString() == label)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.findViewById(android.R.id.content))
    }
    private fun unlockTimeRunsOut() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
    private fun biometrics(available: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(available)

    @Test fun pinLockRefusesBadPinsLocksOutAndOpensWithTheRightPin() {
        val settings = launch<AppLockSettingsActivity>()
        click(settings, R.id.lockByPin)
        val pin = settings.findViewById<EditText>(R.id.newPin); val confirm = settings.findViewById<EditText>(R.id.confirmPin)
        pin.setText("12a"); click(settings, R.id.saveAppLock)
        assertEquals("PIN de 4–8 cifre", pin.error)
        pin.setText("1234"); confirm.setText("1235"); click(settings, R.id.saveAppLock)
        assertEquals("PIN-urile nu coincid", confirm.error)
        assertEquals("off", AppLockPrefs.mode(app))
        confirm.setText("1234"); click(settings, R.id.saveAppLock)
        assertTrue(settings.isFinishing)
        assertEquals("pin", AppLockPrefs.mode(app))
        assertFalse(app.getSharedPreferences("app_lock_prefs", 0).all.values.any { "$it".contains("1234") })

        assertNull(gateView(launch<V2HubActivity>(), "Introdu PIN-ul"))
        unlockTimeRunsOut()
        val screen = launch<V2HubActivity>()
        val input = gateView(screen, "Introdu PIN-ul")!!
        val unlock = gateView(screen, "DEBLOCHEAZĂ")!!
        repeat(5) { input.text = "9999"; unlock.performClick() }
        assertNotNull(gateView(screen, "PIN incorect. Reîncearcă."))
        input.text = "1234"; unlock.performClick()
        assertNotNull(gateView(screen, "Prea multe încercări. Reîncearcă peste 31 secunde."))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        input.text = "1234"; unlock.performClick()
        assertNull(gateView(screen, "Introdu PIN-ul"))
    }

    @Test fun biometricLockNeedsStrongBiometricsAndOpensOnPrompt() {
        biometrics(false)
        var settings = launch<AppLockSettingsActivity>()
        click(settings, R.id.lockByBiometric); click(settings, R.id.saveAppLock)
        assertEquals("Configurează mai întâi amprenta sau biometria în Android.", ShadowToast.getTextOfLatestToast())
        assertEquals("off", AppLockPrefs.mode(app))
        biometrics(true)
        click(settings, R.id.securePreviewEnabled); click(settings, R.id.saveAppLock)
        assertEquals("biometric", AppLockPrefs.mode(app))

        unlockTimeRunsOut()
        val screen = launch<V2HubActivity>()
        assertNotNull(gateView(screen, "DEBLOCHEAZĂ CU BIOMETRIE"))
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle()
        assertNull(gateView(screen, "DEBLOCHEAZĂ CU BIOMETRIE"))

        settings = launch<AppLockSettingsActivity>()
        click(settings, R.id.lockNone); click(settings, R.id.securePreviewEnabled); click(settings, R.id.saveAppLock)
        unlockTimeRunsOut()
        val open = launch<V2HubActivity>()
        assertNull(gateView(open, "DEBLOCHEAZĂ CU BIOMETRIE"))
        assertFalse(open.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test fun storageSettingsAreKeptAndChooseWhereScansGo() {
        val cloud = tmp.newFolder("cloud"); val scans = tmp.newFolder("scans")
        val settings = launch<ScanStorageSettingsActivity>()
        click(settings, R.id.storageCloudEnabled)
        click(settings, R.id.storagePickCloud); answer(settings, Device.folder(cloud))
        click(settings, R.id.storageWifiOnly)
        click(settings, R.id.storageSkip)
        click(settings, R.id.storagePickLocal); answer(settings, Device.folder(scans))
        assertEquals("Scanările se salvează în: scans", textOf(settings, R.id.storageLocalLabel))
        val status = textOf(launch<CloudSyncActivity>(), R.id.cloudSyncStatus)
        assertTrue(status, status.startsWith("Folder Cloud: cloud\n") && status.contains("Conflicte: sari peste"))
        val reopened = launch<ScanStorageSettingsActivity>()
        assertTrue(reopened.findViewById<android.widget.RadioButton>(R.id.storageSkip).isChecked)
        assertTrue(reopened.findViewById<android.widget.CheckBox>(R.id.storageWifiOnly).isChecked && reopened.findViewById<android.widget.CheckBox>(R.id.storageCloudEnabled).isChecked)

        val scan = pdf("scan.pdf", "Scanned page")
        assertEquals("scans", ScanStorageManager.save(app, scan, "Scan.pdf").localLocation)
        assertTrue(scans.resolve("Scan.pdf").exists())
        click(settings, R.id.storageLocalDefault)
        val saved = ScanStorageManager.save(app, scan, "Scan.pdf")
        assertEquals("Telefon / Download / PDF SCAN", saved.localLocation)
        assertEquals(scan.length(), app.contentResolver.openInputStream(saved.localUri)!!.use { it.readBytes().size }.toLong())
    }
}
