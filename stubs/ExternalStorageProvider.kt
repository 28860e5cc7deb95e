// Stand-in for the device's external storage documents provider (com.android.externalstorage.documents):
// document "primary:<path>" is the file <path> under the external storage directory. Only what DocumentFile
// and the ContentResolver call for the patch jobs is here. Tests register it with ShadowDocumentsProvider.
package stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

class ExternalStorageProvider : DocumentsProvider() {
    private fun file(documentId: String) = File(Environment.getExternalStorageDirectory(), documentId.removePrefix("primary:"))

    override fun onCreate() = true

    /**
     * Throws here; the system provider lists its roots.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor = throw UnsupportedOperationException()

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        throw UnsupportedOperationException()

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        if (!file(documentId).exists()) throw FileNotFoundException(documentId)
        // Only the document ID column is filled; the system provider also gives name, MIME type,
        // size and flags.
        return MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID)).apply { addRow(arrayOf(documentId)) }
    }

    override fun createDocument(parentDocumentId: String, mimeType: String?, displayName: String): String {
        if (!File(file(parentDocumentId), displayName).createNewFile()) throw FileNotFoundException(displayName)
        return "$parentDocumentId/$displayName"
    }

    override fun deleteDocument(documentId: String) {
        if (!file(documentId).delete()) throw FileNotFoundException(documentId)
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")
}

// Robolectric hands ContentResolver.query(uri, projection, selection, args, sortOrder), which DocumentFile calls,
// to the provider's pre-O form, which DocumentsProvider refuses; a device passes it on in the Bundle form.
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject
    lateinit var provider: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        provider.query(uri, projection, null as Bundle?, null)
}
