// Stand-in for the app's site, timer-site.example, which cannot be reached here: a small HTTPS
// server that serves the files of one folder (version.json, ad.json, a video, an update file) at
// the same paths. Tests start it on port 443; stubs/hosts and the trust store in surefire's argLine
// point the app's fixed addresses at it. Run alone: TimerSite <folder> <keystore.p12> <password> [port].
package com.zenralia.floattimer

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class TimerSite(private val root: File, keyStore: File, password: String, port: Int = 443) {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path).canonicalFile
            if (file.isFile && file.path.startsWith(root.canonicalPath + File.separator)) {
                exchange.responseHeaders.add("Content-Type", when (file.extension) {
                    "json" -> "application/json; charset=utf-8"
                    "mp4" -> "video/mp4"
                    "apk" -> "application/vnd.android.package-archive"
                    else -> "application/octet-stream"
                })
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    TimerSite(File(args[0]), File(args[1]), args[2], args.getOrNull(3)?.toInt() ?: 443).start()
}
