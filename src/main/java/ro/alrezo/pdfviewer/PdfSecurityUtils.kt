/*
 * Encrypts a PDF read from a content Uri with a user password and the chosen print and copy
 * permissions, or opens an encrypted PDF with its password and saves an unencrypted copy. Both
 * entry points write to a local File. Each one first initialises PDFBox's Android resource loader
 * and makes sure a "BC" security provider is registered, and only then loads the document.
 */
package ro.alrezo.pdfviewer

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.Security
import java.util.UUID
import org.bouncycastle.jce.provider.BouncyCastleProvider

object PdfSecurityUtils {
    @Throws(IOException::class)
    fun protect(
        context: Context,
        source: Uri,
        output: File,
        password: String,
        allowPrint: Boolean,
        allowCopy: Boolean
    ) {
        PDFBoxResourceLoader.init(context.applicationContext)
        ensureBouncyCastle()
        // openInputStream can return null, and the checkNotNull in the lambda turns that into an
        // IllegalStateException carrying the message.
        context.contentResolver.openInputStream(source).use { input ->
            checkNotNull(input) { "Nu pot citi PDF-ul" }
            PDDocument.load(input).use { document ->
                val permissions = AccessPermission().apply {
                    // Only printing and content extraction follow the caller's flags. Modifying,
                    // annotations and form filling are always denied, and extraction for
                    // accessibility stays allowed.
                    setCanPrint(allowPrint)
                    setCanExtractContent(allowCopy)
                    setCanModify(false)
                    setCanModifyAnnotations(false)
                    setCanFillInForm(false)
                    setCanExtractForAccessibility(true)
                }
                // The owner password is never shown, so it only needs to be unguessable.
                val owner = UUID.randomUUID().toString()
                val policy = StandardProtectionPolicy(owner, password, permissions).apply {
                    // Sets a 128-bit encryption key.
                    encryptionKeyLength = 128
                    setPermissions(permissions)
                }
                document.protect(policy)
                // FileOutputStream truncates an existing output file, so a previous result at the
                // same path is overwritten.
                FileOutputStream(output).use { out -> document.save(out) }
            }
        }
    }

    @Throws(IOException::class)
    fun removePassword(context: Context, source: Uri, output: File, password: String) {
        PDFBoxResourceLoader.init(context.applicationContext)
        ensureBouncyCastle()
        context.contentResolver.openInputStream(source).use { input ->
            checkNotNull(input) { "Nu pot citi PDF-ul" }
            // A wrong password makes the load throw, so nothing is written to output in that case.
            PDDocument.load(input, password).use { document ->
                document.isAllSecurityToBeRemoved = true
                // Because isAllSecurityToBeRemoved is set, save writes the document without
                // encryption.
                FileOutputStream(output).use { out -> document.save(out) }
            }
        }
    }

    private fun ensureBouncyCastle() {
        // Looking the provider up by name means it is added only once per process, even across
        // repeated calls.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }
    }
}
