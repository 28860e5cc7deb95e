// Stand-in for the update server behind https://update.example: HTTPS on 127.0.0.1:443 with a certificate for
// update.example. /app/dnfaide.php?v=N answers appUpdate = N is older than `latest`, and `downloadUrl`.
// It gives the JVM what a device has: its certificate in the default trust store, Android's hostname verifier.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import okhttp3.internal.tls.OkHostnameVerifier
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class UpdateServer(private val latest: Int, private val downloadUrl: String) : AutoCloseable {
    val server = MockWebServer()

    init {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("update.example").build()
        val trustStore = KeyStore.getInstance("PKCS12")
        trustStore.load(null)
        trustStore.setCertificateEntry("update.example", certificate.certificate)
        val file = File.createTempFile("update-example", ".p12")
        file.deleteOnExit()
        file.outputStream().use { trustStore.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier)

        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val version = request.requestUrl!!.queryParameter("v")!!.toInt()
                return MockResponse().setBody("{\"appUpdate\":${version < latest},\"downloadUrl\":\"$downloadUrl\"}")
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun close() = server.shutdown()
}
