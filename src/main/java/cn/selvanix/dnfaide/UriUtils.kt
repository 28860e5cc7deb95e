/*
 * Checks whether the app holds a persisted read-and-write grant on the Android/data document tree,
 * and opens the system folder picker there so the user can give one through a launcher registered
 * by the caller.
 */
package cn.selvanix.dnfaide

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResultLauncher

class UriUtils {
    companion object {
        //Android/data文件夹的树Uri
        private const val dataTree =
            "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata"

        // 是否还需要授权：未持有data文件夹的读写授权时返回true
        fun needsGrant(context: Context): Boolean {
            // A grant counts only if its URI text equals dataTree exactly and it carries both read
            // and write. With no persisted grants at all, none() returns true.
            return context.contentResolver.persistedUriPermissions.none {
                it.uri.toString() == dataTree && it.isReadPermission && it.isWritePermission
            }
        }

        // 打开系统文件夹选择器，定位到Android/data
        fun startForRoot(activity: Activity, launcher: ActivityResultLauncher<Intent>) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            // EXTRA_INITIAL_URI takes a document URI, so the document primary:Android/data is
            // built inside the tree. It only sets where the picker opens; the user can still pick
            // another folder.
            intent.putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUriUsingTree(Uri.parse(dataTree), "primary:Android/data")
            )
            launcher.launch(intent)
        }
    }
}
