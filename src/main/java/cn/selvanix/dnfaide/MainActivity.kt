/*
 * Installs and removes the files listed under the app's bundles asset folder in the game's bundles
 * directory. Below Android 11 (API 30) it uses plain file paths; from Android 11 on it uses
 * document URIs under a granted storage tree. onCreate starts an update check and a storage
 * permission request, then wires three buttons. The install and uninstall buttons each pass
 * through checkAllPermission, show a loading overlay and do the work on a background thread while
 * isRun is set. Both URI methods build targets from the same top-level asset names, and
 * startForRootAuth persists the tree grant they depend on.
 */
package cn.selvanix.dnfaide

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.alibaba.fastjson.JSON
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ResourceUtils
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import unnamed.PersistenceCookieJar

class MainActivity : AppCompatActivity() {
    companion object {
        //游戏bundles文件夹目录
        private const val gameDir =
            "/Android/data/com.nexon.mdnf/files/PUB/Resource/patch_main/bundles"
    }


    //是否正在执行操作
    var isRun = false
    //游戏bundles文件夹的Uri
    var gameUri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2Fcom.nexon.mdnf%2Ffiles%2FPUB%2FResource%2Fpatch_main%2Fbundles"
    //授权
    private val startForRootAuth =
        registerForActivityResult(ActivityResultContractImpl()) { intent: Intent? ->
            if (intent != null) {
                // Only a result that carries a data URI can be persisted. Taking the persistable
                // read and write grant keeps access to the tree across app restarts, so later runs
                // don't ask again. A failure here is only logged.
                if (intent.data != null) {
                    try {
                        contentResolver.takePersistableUriPermission(
                            intent.data!!,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // checkVersion only queues a network call, so its update dialog may appear at any time
        // after onCreate returns. checkAppPermission prompts only when write permission is
        // missing.
        checkVersion()
        checkAppPermission()
        val loadingTextView = findViewById<View>(R.id.loadingTextView)
        val loadingText = findViewById<TextView>(R.id.loadingText)
        findViewById<Button>(R.id.btn1).setOnClickListener {
            // A tap while a copy or delete is in progress is ignored.
            if (isRun) {//正在执行，返回
                return@setOnClickListener
            }
            // When checkAllPermission returns false it has already shown the prompt the user
            // needs, so the click simply stops here and must be repeated after granting.
            if (!checkAllPermission()) {
                return@setOnClickListener
            }
            loadingText.text = "正在复制汉化补丁，请勿操作..."
            loadingTextView.visibility = View.VISIBLE
            // The work runs off the main thread because asset reads and storage writes block.
            // Every UI change goes back through runOnUiThread.
            thread(start = true) {
                isRun = true
                //执行
                try {
                    // Android 11 and later write through the granted document tree; older versions
                    // write by direct path under external storage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        doInstallByUri()
                    } else {
                        doInstall()
                    }
                } catch (e: Exception) {
                    // An exception from either method is logged and reported with a toast.
                    // Execution then falls through to clear isRun and hide the overlay below.
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(this, "发生错误", Toast.LENGTH_SHORT).show()
                    }
                }
                // This runs after both success and a caught exception, so the overlay is hidden
                // and the button usable again in both cases.
                isRun = false
                runOnUiThread {
                    loadingTextView.visibility = View.GONE
                    Toast.makeText(this, "汉化已完成", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The uninstall button follows the same gating and threading as install, calling the
        // delete methods instead.
        findViewById<Button>(R.id.btn2).setOnClickListener {
            if (isRun) {//正在执行，返回
                return@setOnClickListener
            }
            if (!checkAllPermission()) {
                return@setOnClickListener
            }
            loadingText.text = "正在删除汉化补丁，请勿操作..."
            loadingTextView.visibility = View.VISIBLE
            thread(start = true) {
                isRun = true
                //执行
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        doUninstallByUri()
                    } else {
                        doUninstall()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(this, "发生错误", Toast.LENGTH_SHORT).show()
                    }
                }
                isRun = false
                runOnUiThread {
                    loadingTextView.visibility = View.GONE
                    Toast.makeText(this, "卸载已完成", Toast.LENGTH_SHORT).show()
                }
            }
        }
        findViewById<Button>(R.id.btn3).setOnClickListener { showAbout() }
    }

    //检查版本
    private fun checkVersion() {
        try {
            // The client stores cookies in PersistenceCookieJar and uses 30-second connect, write
            // and read timeouts. Its TLS settings come from SSLSocketClient, which uses the
            // platform's default trust manager and hostname verifier.
            val client = OkHttpClient.Builder()
                //自动管理Cookie的设置
                .cookieJar(PersistenceCookieJar())
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(), SSLSocketClient.getX509TrustManager())
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                .build()
            val request = Request.Builder()
                .url("https://update.example/app/dnfaide.php?v=1")
                .build()
            // The request runs on OkHttp's own threads. A network failure in onFailure is ignored,
            // so the tool works without the update server.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }
                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response even if parsing throws.
                    response.use {
                        if (response.isSuccessful) {
                            // The body is parsed on the network thread. Only reading the fields
                            // and building the dialog move to the UI thread, since dialogs must be
                            // shown from the main thread.
                            val jsonObject = JSON.parseObject(response.body!!.string())
                            this@MainActivity.runOnUiThread {
                                // The reply is read as a boolean appUpdate and a string
                                // downloadUrl. The dialog appears only when appUpdate is true.
                                val appUpdate = jsonObject.getBoolean("appUpdate")
                                val downloadUrl = jsonObject.getString("downloadUrl")
                                if (appUpdate) {
                                    AlertDialog.Builder(this@MainActivity)
                                        .setTitle("发现新版本")
                                        .setMessage("是否立即下载？")
                                        .setPositiveButton(
                                            "下载"
                                        ) { _, _ ->
                                            val intent = Intent()
                                            intent.action = Intent.ACTION_VIEW
                                            intent.data = Uri.parse(downloadUrl)
                                            // The intent is started from ActivityUtils' current
                                            // top activity, so downloadUrl opens in whichever app
                                            // handles ACTION_VIEW for that URI.
                                            ActivityUtils.getTopActivity().startActivity(intent)
                                        }
                                        .setNegativeButton(
                                            "关闭", null
                                        )
                                        .show()
                                }
                            }
                        }
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //卸载
    fun doUninstall() {
        // Targets are external storage path + gameDir + "/" + asset name; for example, asset
        // a.bundle maps to .../patch_main/bundles/a.bundle. A null or empty listing deletes
        // nothing.
        val fileNames = assets.list("bundles")
        if (fileNames != null && fileNames.isNotEmpty()) {
            for (fileName in fileNames) {
                val outFileName =
                    PathUtils.getExternalStoragePath() + gameDir + "/" + fileName
                FileUtils.delete(outFileName)
            }
        }
    }

    //卸载
    fun doUninstallByUri() {
        // Each target is gameUri followed by an encoded slash (%2F) and the file name, which names
        // the file as a child document of the bundles folder. For example, a.bundle gives gameUri
        // + "%2Fa.bundle".
        val fileNames = assets.list("bundles")
        if (fileNames != null && fileNames.isNotEmpty()) {
            for (fileName in fileNames) {
                val outFile =
                    DocumentFile.fromSingleUri(this, Uri.parse(
                        "$gameUri%2F$fileName"
                    ))
                // The exists check skips names that were never installed or are already gone.
                if (outFile != null) {
                    if (outFile.exists()) {
                        outFile.delete()
                    }
                }
            }
        }
    }

    //安装
    fun doInstall() {
        // Copies the whole bundles asset folder to the game directory in one library call, so no
        // per-file listing is needed on this path.
        ResourceUtils.copyFileFromAssets(
            "bundles", PathUtils.getExternalStoragePath() + gameDir
        )
    }

    //安装
    fun doInstallByUri() {
        // For each asset name the steps are: remove any existing document of that name, create a
        // new one in the bundles tree, then stream the asset into it. An exception at any step
        // propagates to the button's catch and stops the remaining files.
        val fileNames = assets.list("bundles")
        if (fileNames != null && fileNames.isNotEmpty()) {
            for (fileName in fileNames) {
                var targetFile = DocumentFile.fromTreeUri(this, Uri.parse(
                    "$gameUri%2F$fileName"
                ))
                // Any old document with this name is removed first, so createFile below starts
                // with no file of that name in the folder.
                if (targetFile != null) {
                    if (targetFile.exists()) {
                        targetFile.delete()
                    }
                }
                targetFile = DocumentFile.fromTreeUri(this, Uri.parse(
                    gameUri
                ))
                // The !! throws when the tree URI can't be resolved, and the caller's catch turns
                // that into the error toast.
                targetFile!!.createFile("", fileName)
                // 打开源文件流
                val inputStream = assets.open("bundles/" + fileName)
                // The output is opened by the same child URI the delete used, not through the
                // DocumentFile that createFile returns. The write therefore relies on that URI
                // naming the newly created document.
                val outputStream = contentResolver.openOutputStream(
                    Uri.parse(
                        "$gameUri%2F$fileName"
                    )
                )!!
                // 读取并写入数据
                val buffer = ByteArray(2048)
                var len: Int
                // read returns -1 at end of stream, and each pass writes only the len bytes
                // actually read into the 2048-byte buffer.
                while (inputStream.read(buffer).also { len = it } != -1) {
                    outputStream.write(buffer, 0, len)
                }
                outputStream.flush()
                // 关闭流
                inputStream.close()
                outputStream.close()
            }
        }
    }

    // 显示关于
    private fun showAbout() {
        // Both buttons only dismiss the dialog.
        AlertDialog.Builder(this)
            .setTitle("关于")
            .setMessage("这是一个简单的汉化工具\n原作者:Maple")
            .setPositiveButton("确认", null)
            .setNegativeButton("关闭", null)
            .show()
    }

    //检查所有权限
    private fun checkAllPermission(): Boolean {
        //检查应用读写权限
        if (!PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Without write permission the app's details settings page opens so the user can grant
            // it there.
            Toast.makeText(this, "没有读写权限", Toast.LENGTH_SHORT).show()
            PermissionUtils.launchAppDetailsSettings()
            return false
        } else {
            // On Android 11 and later the data-folder grant is checked before all-files access.
            // Each failing check shows its own dialog and returns false, so at most one prompt
            // appears per tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (UriUtils.needsGrant(this)) {
                    checkAndroidDataPermission()
                    return false
                } else if (!Environment.isExternalStorageManager()) {
                    checkAllFilePermission()
                    return false
                }
            }
        }
        // Below Android 11, write permission alone is enough.
        return true
    }

    // 检查应用权限
    private fun checkAppPermission() {
        //检查应用读写权限
        if (!PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Asks for the permission at launch. If a rationale is needed, a toast explains why
            // and the settings page opens instead of re-asking.
            PermissionUtils.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale { _, _ ->
                    Toast.makeText(this, "请允许读写权限，否则无法正常运行", Toast.LENGTH_SHORT).show()
                    PermissionUtils.launchAppDetailsSettings()
                }.request()
        }
    }

    // 检查data目录授权
    private fun checkAndroidDataPermission() {
        // The SDK and needsGrant checks are repeated here, so the dialog appears only when a grant
        // is still needed. The picker result is delivered to startForRootAuth, which persists it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (UriUtils.needsGrant(this)) {
                AlertDialog.Builder(this)
                    .setTitle("授权提醒")
                    .setMessage("需要授权data文件夹，否则无法正常操作\n\n注意：不要进行其它操作，直接点击底部按钮【使用此文件夹】")
                    .setPositiveButton("授权") { _, _ ->
                        UriUtils.startForRoot(this, startForRootAuth)
                    }
                    .setNegativeButton("关闭", null)
                    .show()
            }
        }
    }

    // 检查所有文件访问权限
    private fun checkAllFilePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                AlertDialog.Builder(this)
                    .setTitle("授权提醒")
                    .setMessage("请授予软件所有文件访问权")
                    .setPositiveButton("授权") { _, _ ->
                        val intent =
                            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        // The package: URI points the settings screen at this app's own all-files
                        // access toggle.
                        intent.data = Uri.parse("package:$packageName")
                        startActivity(intent)
                    }
                    .setNegativeButton("关闭", null)
                    .show()
            }
        }
    }
}
