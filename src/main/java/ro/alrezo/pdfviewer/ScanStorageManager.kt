/*
 * Copies a scanned temporary PDF to a local destination and, when enabled, to a second cloud
 * folder. save normalizes the name and writes the local copy first. The local copy goes to a
 * user-chosen document tree if one is set, otherwise to Download/PDF SCAN through the media store
 * on Android 10 and later, or through direct file access on older versions. The cloud copy runs
 * only after that. Local failures propagate as exceptions, while cloud failures are caught and
 * reported in the result. All settings are read from ScanStoragePrefs.
 */
package ro.alrezo.pdfviewer

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object ScanStorageManager {
    /**
     * localUri, fileName and localLocation describe the local copy. cloudMessage stays empty when
     * cloud copying is disabled.
     */
    data class SaveResult(
        val localUri: Uri,
        val fileName: String,
        val localLocation: String,
        val cloudCopied: Boolean,
        val cloudMessage: String
    )

    fun save(context: Context, source: File, desiredName: String): SaveResult {
        /**
         * A missing source throws IllegalArgumentException before anything is written.
         */
        require(source.exists()) { "Fișierul scanat temporar nu mai există." }
        val safeName = normalizePdfName(desiredName)
        val local = saveLocal(context, source, safeName)
        var cloudCopied = false
        var cloudMessage = ""
        if (ScanStoragePrefs.cloudEnabled(context)) {
            val cloudUri = ScanStoragePrefs.cloudTreeUri(context)
            if (cloudUri == null) {
                cloudMessage = "Copie Cloud activată, dar folderul Cloud nu este configurat."
            } else {
                // Wrapping the cloud copy means its failure cannot undo or hide the local save
                // that already succeeded.
                runCatching {
                    copyToTree(context, source, cloudUri, safeName, ScanStoragePrefs.cloudConflictPolicy(context))
                }.onSuccess {
                    cloudCopied = true
                    cloudMessage = "Copie salvată în ${ScanStoragePrefs.cloudLabel(context)}."
                }.onFailure {
                    cloudMessage = "PDF-ul local a fost salvat, dar copia Cloud a eșuat: ${it.message ?: "eroare necunoscută"}"
                }
            }
        }
        return SaveResult(local.first, local.second, local.third, cloudCopied, cloudMessage)
    }

    /**
     * Returns the URI, the name actually used and a label for where it went.
     */
    private fun saveLocal(context: Context, source: File, desiredName: String): Triple<Uri, String, String> {
        val localTree = ScanStoragePrefs.localTreeUri(context)
        if (localTree != null) {
            // No conflict policy is passed, so a name clash yields a numbered name rather than a
            // skip or overwrite.
            val copied = copyToTree(context, source, localTree, desiredName)
            return Triple(copied.first, copied.second, ScanStoragePrefs.localLabel(context))
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveDefaultMediaStore(context, source, desiredName)
        } else {
            saveDefaultLegacy(context, source, desiredName)
        }
    }

    private fun saveDefaultMediaStore(context: Context, source: File, desiredName: String): Triple<Uri, String, String> {
        val resolver = context.contentResolver
        val relativePath = Environment.DIRECTORY_DOWNLOADS + "/PDF SCAN"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, desiredName)
            put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
            put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("Nu pot crea PDF-ul în Download/PDF SCAN.")
        try {
            resolver.openOutputStream(uri, "w")?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            } ?: error("Folderul implicit nu permite scrierea.")
            val done = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            resolver.update(uri, done, null, null)
        } catch (error: Exception) {
            // Removes the half-written entry, and runCatching keeps a failing delete from
            // replacing the original exception.
            runCatching { resolver.delete(uri, null, null) }
            throw error
        }
        // The media store renames an entry whose name is taken, so the name it kept is reported.
        val savedName = runCatching { resolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } }.getOrNull()
        return Triple(uri, savedName ?: desiredName, ScanStoragePrefs.DEFAULT_LOCAL_LABEL)
    }

    @Suppress("DEPRECATION")
    private fun saveDefaultLegacy(context: Context, source: File, desiredName: String): Triple<Uri, String, String> {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val folder = File(downloads, "PDF SCAN")
        // Fails only if the folder is absent and cannot be created.
        if (!folder.exists() && !folder.mkdirs()) error("Nu pot crea folderul PDF SCAN.")
        val target = uniqueFile(folder, desiredName)
        source.inputStream().use { input -> target.outputStream().use { output -> input.copyTo(output) } }
        // Registers the new file so media-aware apps can see it without waiting for a rescan.
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf("application/pdf"), null)
        // getUriForFile throws if no FileProvider with this authority covers the target's path.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", target)
        return Triple(uri, target.name, ScanStoragePrefs.DEFAULT_LOCAL_LABEL)
    }

    private fun copyToTree(
        context: Context,
        source: File,
        treeUri: Uri,
        desiredName: String,
        conflictPolicy: String? = null
    ): Pair<Uri, String> {
        val tree = DocumentFile.fromTreeUri(context, treeUri)
            ?: error("Folderul selectat nu mai este disponibil.")
        // An existing but read-only or non-directory tree is rejected before any lookup.
        if (!tree.exists() || !tree.isDirectory || !tree.canWrite()) {
            error("Folderul selectat nu permite scrierea.")
        }
        val existing = tree.findFile(desiredName)
        // "skip" returns the existing document uncopied, and "overwrite" deletes it first. Other
        // values fall through to naming below.
        when (conflictPolicy) {
            "skip" -> if (existing != null) return existing.uri to (existing.name ?: desiredName)
            "overwrite" -> if (existing != null && !existing.delete()) error("Nu pot înlocui fișierul existent.")
        }
        // With keep_both or no policy, "Scan.pdf" taken becomes "Scan_2.pdf". With "overwrite" or
        // "skip" and no clash, the name is used unchanged.
        val finalName = if (conflictPolicy == "keep_both" || conflictPolicy == null) {
            uniqueDocumentName(tree, desiredName)
        } else {
            desiredName
        }
        val target = tree.createFile("application/pdf", finalName)
            ?: error("Nu pot crea PDF-ul în folderul selectat.")
        try {
            context.contentResolver.openOutputStream(target.uri, "w")?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            } ?: error("Destinația nu permite scrierea.")
        } catch (error: Exception) {
            // Deletes the empty document so a failed copy leaves no stray file behind.
            runCatching { target.delete() }
            throw error
        }
        // Reports the provider's name for the created document, falling back to finalName when it
        // gives none.
        return target.uri to (target.name ?: finalName)
    }

    /**
     * Each check lists the tree. If Scan.pdf and Scan_2.pdf exist, Scan_3.pdf is returned. After
     * 998 taken candidates, a timestamp suffix is used instead.
     */
    private fun uniqueDocumentName(tree: DocumentFile, desiredName: String): String {
        if (tree.findFile(desiredName) == null) return desiredName
        val base = desiredName.removeSuffix(".pdf")
        for (index in 2..999) {
            val candidate = "${base}_$index.pdf"
            if (tree.findFile(candidate) == null) return candidate
        }
        return "${base}_${System.currentTimeMillis()}.pdf"
    }

    /**
     * Unlike uniqueDocumentName, this loop has no upper bound and keeps counting until a free name
     * appears.
     */
    private fun uniqueFile(folder: File, desiredName: String): File {
        var candidate = File(folder, desiredName)
        if (!candidate.exists()) return candidate
        val base = desiredName.removeSuffix(".pdf")
        var index = 2
        while (candidate.exists()) {
            candidate = File(folder, "${base}_$index.pdf")
            index++
        }
        return candidate
    }

    private fun normalizePdfName(name: String): String {
        // Slashes, colons, asterisks, question marks, quotes, angle brackets and pipes become
        // underscores, so "  a/b " gives "a_b". A blank name gives "Scan.pdf".
        val cleaned = name.trim().replace(Regex("[\\/:*?\"<>|]"), "_").ifBlank { "Scan.pdf" }
        // The check ignores case, so "X.PDF" is kept as it is rather than becoming "X.PDF.pdf".
        return if (cleaned.lowercase().endsWith(".pdf")) cleaned else "$cleaned.pdf"
    }
}
