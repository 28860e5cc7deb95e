/*
 * Runs the real MainActivity under Robolectric and checks its buttons, the About dialog, and the
 * update prompt answered by UpdateServer. It also checks that PersistenceCookieJar keeps cookies
 * between instances until they expire. The update dialog can appear some time after start, so
 * tests poll for it while idling the main looper.
 */
package cn.selvanix.dnfaide

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.Utils
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.UpdateServer
import unnamed.PersistenceCookieJar

// 启动应用：真正的MainActivity，更新检查经由更新服务器的替身
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    //utilcode把Application存在静态变量里，而每个测试都有新的Application
    @Before
    fun initUtils() = Utils.init(RuntimeEnvironment.getApplication())

    /**
     * setup() takes the activity through create, start, resume and becoming visible before
     * returning it.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun waitForDialog(millis: Long): Dialog? {
        val end = System.currentTimeMillis() + millis
        // Sleeping lets work on other threads finish, and idling runs what it posted to the main
        // looper. Returns null if no dialog shows within millis.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun startsAndOffersNewerVersion() {
        UpdateServer(2, "https://update.example/dnfaide.apk").use { stub ->
            val activity = start()
            assertEquals("安装汉化", activity.findViewById<Button>(R.id.btn1).text)
            assertEquals("卸载汉化", activity.findViewById<Button>(R.id.btn2).text)
            assertEquals("关于", activity.findViewById<Button>(R.id.btn3).text)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingTextView).visibility)
            val dialog = waitForDialog(10_000) as AlertDialog
            // The app reports version 1 in v, and UpdateServer answers appUpdate=true because 1 <
            // 2.
            assertEquals("/app/dnfaide.php?v=1", stub.server.takeRequest().path)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://update.example/dnfaide.apk", intent.dataString)
        }
    }

    @Test
    fun noUpdateDialogWhenUpToDateOrServerDown() {
        // latest equals the reported version, so 1 < 1 is false and appUpdate is false.
        UpdateServer(1, "https://update.example/dnfaide.apk").use { stub ->
            start()
            // Waiting for the request first means the check was answered before the one-second
            // wait for a dialog.
            assertEquals("/app/dnfaide.php?v=1", stub.server.takeRequest(10, TimeUnit.SECONDS)?.path)
            assertNull(waitForDialog(1_000))
        }
        // After use closes the server nothing listens on port 443, so the check fails, and still
        // no dialog may show.
        start()
        assertNull(waitForDialog(1_000))
    }

    @Test
    fun aboutShowsDialog() {
        start().findViewById<Button>(R.id.btn3).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("这是一个简单的汉化工具\n原作者:Maple", dialog.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun cookiesOutliveTheJarAndExpire() {
        val url = "https://update.example/app/dnfaide.php".toHttpUrl()
        // session=b follows session=a in the same response, so it replaces it. old expires after 2
        // seconds, and session has no expiry at all.
        PersistenceCookieJar().saveFromResponse(url, listOf(
            Cookie.parse(url, "session=a; path=/")!!, Cookie.parse(url, "session=b; path=/")!!,
            Cookie.parse(url, "old=x; max-age=2")!!))
        // A new jar sees only what the first one wrote to preferences.
        val jar = PersistenceCookieJar()
        assertEquals(setOf("session=b", "old=x"), jar.loadForRequest(url).map { "${it.name}=${it.value}" }.toSet())
        // Cookies without a Domain attribute are host-only, so they never match other.example.
        assertTrue(jar.loadForRequest("https://other.example/".toHttpUrl()).isEmpty())
        // After 2.1 s old has expired and load() filters it out. session, having no expiry, is
        // kept.
        Thread.sleep(2_100)
        assertEquals(listOf("session"), jar.loadForRequest(url).map { it.name })
    }
}
