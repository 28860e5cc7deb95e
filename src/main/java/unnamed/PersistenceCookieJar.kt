/*
 * Keeps OkHttp cookies across jar instances and app restarts as a string set in SPUtils' default
 * preferences. Each save merges stored and incoming cookies, drops expired ones and rewrites the
 * whole set. Each request loads and filters the set again.
 */
package unnamed

import com.blankj.utilcode.util.SPUtils
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// 持久化的Cookie：保存在SharedPreferences中，应用重启后仍然有效
class PersistenceCookieJar : CookieJar {
    companion object {
        private const val key = "cookies"
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        //同名、同域、同路径的新Cookie替换旧的
        val kept = (load() + cookies).associateBy { Triple(it.name, it.domain, it.path) }.values
        SPUtils.getInstance().put(key, kept.filter { it.expiresAt > System.currentTimeMillis() }
            .map { "${it.domain} $it" }.toSet())
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return load().filter { it.matches(url) }
    }

    //读取未过期的Cookie，每条保存为“域名 Set-Cookie文本”
    private fun load(): List<Cookie> {
        return SPUtils.getInstance().getStringSet(key).mapNotNull {
            val domain = it.substringBefore(' ')
            // The saved domain becomes the host, so Cookie.parse accepts the cookie's domain.
            // Entries that fail to parse become null and are dropped.
            Cookie.parse(HttpUrl.Builder().scheme("https").host(domain).build(), it.substringAfter(' '))
        }.filter { it.expiresAt > System.currentTimeMillis() }
    }
}
