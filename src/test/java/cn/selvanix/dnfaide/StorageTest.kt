/*
 * Drives MainActivity's install and uninstall of the asset bundles under Robolectric. It uses an
 * external storage directory in a temporary folder and an ExternalStorageProvider registered under
 * the external storage documents authority. setUp prepares storage, the all-files access mode and
 * the provider before building the activity, so the activity sees them from its first callback.
 * Tests cover the document-tree route, direct doInstall and doUninstall calls, and the order in
 * which the buttons ask for each grant.
 */
package cn.selvanix.dnfaide

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.Utils
import java.io.File
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import stubs.ExternalStorageProvider
import stubs.ShadowDocumentsProvider

// 安装、卸载汉化与授权：经由设备外部存储文档提供者的替身
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDocumentsProvider::class])
class StorageTest {
    @get:Rule
    val temp = TemporaryFolder()
    /**
     * A getter, so each use reads the current test's Application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Must equal UriUtils.dataTree as text, since needsGrant compares the strings.
     */
    private val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata")
    /**
     * File names under assets/bundles. Each is expected in the game's bundles folder after install
     * and gone after uninstall.
     */
    private val patch get() = app.assets.list("bundles")!!
    private lateinit var bundles: File
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Utils.init(app)
        val root = temp.newFolder("sdcard").toPath()
        // Environment must report mounted storage rooted in the temp folder, so file paths and the
        // provider's documents both resolve into it.
        ShadowEnvironment.setExternalStorageDirectory(root)
        ShadowEnvironment.addExternalDir(root.toString())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Created up front so tests can place and read files in it directly.
        bundles = File(root.toFile(), "Android/data/com.nexon.mdnf/files/PUB/Resource/patch_main/bundles").apply { mkdirs() }
        //与设备一样：所有文件访问权取决于MANAGE_EXTERNAL_STORAGE
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        //像设备一样注册文档提供者
        val provider = ProviderInfo().apply {
            authority = "com.android.externalstorage.documents"
            packageName = "com.android.externalstorage"
            name = ExternalStorageProvider::class.java.name
            exported = true
            grantUriPermissions = true
            // Guarded as on a device, so the app can reach documents only through a URI grant,
            // which grantUriPermissions allows.
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        shadowOf(app.packageManager).addOrUpdateProvider(provider)
        // The PROVIDER_INTERFACE filter marks the provider as a documents provider.
        shadowOf(app.packageManager).addIntentFilterForProvider(
            ComponentName(provider.packageName, provider.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        // Attaches an instance to the authority, so ContentResolver calls for these URIs reach it.
        Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(provider)
        // Built last, once storage and the provider exist.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Resetting first means a non-null toast comes from this click. It polls up to 10 s for the
     * toast, then checks that the loading text is hidden again.
     */
    private fun clickAndWait(id: Int): String {
        ShadowToast.reset()
        activity.findViewById<Button>(id).performClick()
        val end = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingTextView).visibility)
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Compares each asset byte for byte with the installed file.
     */
    private fun assertInstalled() = patch.forEach {
        assertArrayEquals(app.assets.open("bundles/$it").readBytes(), File(bundles, it).readBytes())
    }

    private fun assertRemoved() = patch.forEach { assertFalse(File(bundles, it).exists()) }

    @Test
    fun installAndRemoveThroughDocuments() {
        // Both permissions and the persisted tree grant are set, so the click meets no permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        app.contentResolver.takePersistableUriPermission(
            tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // An existing longer file with the same name: the comparison fails if install appends or
        // leaves old trailing bytes.
        File(bundles, patch[0]).writeText("an older, longer copy ".repeat(100))
        // Not part of the patch, so uninstall must leave it in place.
        File(bundles, "game.bundle").writeText("the game's own")
        assertEquals("汉化已完成", clickAndWait(R.id.btn1))
        assertInstalled()
        assertEquals("卸载已完成", clickAndWait(R.id.btn2))
        assertRemoved()
        assertTrue(File(bundles, "game.bundle").exists())
    }

    @Test
    fun installAndRemoveThroughFilePath() {
        // Called directly, skipping the buttons and their prompts, with no tree grant taken.
        activity.doInstall()
        assertInstalled()
        activity.doUninstall()
        assertRemoved()
    }

    /**
     * Clicks a button, accepts the dialog it shows, and returns the next Intent started from the
     * activity.
     */
    private fun clickAuthorize(id: Int): Intent {
        activity.findViewById<Button>(id).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun gateAsksForEachGrantInTurn() {
        val settings = ComponentName("com.android.settings", "com.android.settings.AppDetails")
        // Gives the details-settings Intent an activity to resolve to.
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(settings,
            IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            })
        activity.findViewById<Button>(R.id.btn1).performClick()
        // With no storage permission, the click only toasts and opens the app's details settings,
        // started from the Application.
        assertEquals("没有读写权限", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // With write permission but no tree grant, the next click asks for the tree.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val picker = clickAuthorize(R.id.btn1)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        val initial = picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java)
        assertEquals("primary:Android/data", DocumentsContract.getDocumentId(initial))
        // Returning the tree with RESULT_OK must leave a persisted read-write grant, as needsGrant
        // then shows.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        assertFalse(UriUtils.needsGrant(app))

        // With both earlier grants in place, btn2 reaches the all-files access request for this
        // package instead.
        val allFiles = clickAuthorize(R.id.btn2)
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, allFiles.action)
        assertEquals("package:cn.selvanix.dnfaide", allFiles.dataString)
        // No job ran while grants were missing, so no patch file was written.
        assertFalse(File(bundles, patch[0]).exists())
    }
}
