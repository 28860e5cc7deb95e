/*
 * Supplies the TLS pieces that MainActivity hands to OkHttp: a socket factory, the X509 trust
 * manager behind it and a hostname verifier, all taken from platform defaults. getSSLSocketFactory
 * builds a new context on each call from a fresh default trust manager of the same kind that
 * getX509TrustManager returns. This keeps the factory and trust manager passed together to OkHttp
 * consistent.
 */
package cn.selvanix.dnfaide

import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class SSLSocketClient {
    companion object {
        @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
        fun getSSLSocketFactory(): SSLSocketFactory {
            val sslContext = SSLContext.getInstance("SSL")
            // A null key-manager array means no client certificate is offered.
            sslContext.init(null, getTrustManager(), SecureRandom())
            return sslContext.socketFactory
        }

        private fun getTrustManager(): Array<TrustManager> {
            return arrayOf<TrustManager>(getX509TrustManager())
        }

        // 使用系统默认的证书校验
        fun getX509TrustManager(): X509TrustManager {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system's default CA certificates. first
            // throws NoSuchElementException if the factory yields no X509TrustManager.
            factory.init(null as KeyStore?)
            return factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
        }

        // 使用系统默认的主机名校验
        fun getHostnameVerifier(): HostnameVerifier {
            return HttpsURLConnection.getDefaultHostnameVerifier()
        }
    }
}
