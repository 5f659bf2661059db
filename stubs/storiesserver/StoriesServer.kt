// Stand-in for the stories server (the CyteZo SDK's API), which is not reachable here: HTTPS on 127.0.0.1, answering from what a test or run puts in.
package storiesserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Serves GET {base}widgets/{app}/widget/custom/{id}/mobile, monetize/v1/{app}/items?provider=
 * and stories/{app}/base-template/mobile from the widgets, ads and templates put into it; anything
 * else is 404. The certificate is made at start with the JDK's keytool; [clientContext] trusts it,
 * for the run to install (HttpsURLConnection.setDefaultSSLSocketFactory).
 */
class StoriesServer {
    private val widgets = ConcurrentHashMap<String, JSONObject>()
    private val ads = ConcurrentHashMap<String, JSONArray>()
    private val templates = ConcurrentHashMap<String, String>()

    /** Path and query of every request, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private lateinit var server: HttpsServer
    lateinit var clientContext: SSLContext
        private set

    val url: String
        get() = "https://127.0.0.1:${server.address.port}/"

    /** A widget: its name, stories (API story objects) and ad settings ("ads" object, or null). */
    fun putWidget(appId: String, widgetId: Long, name: String, stories: List<JSONObject>, adSettings: JSONObject? = null) {
        widgets["$appId/$widgetId"] = JSONObject().put("id", widgetId).put("name", name)
            .put("stories", JSONArray(stories)).apply { if (adSettings != null) put("ads", adSettings) }
    }

    fun putAds(appId: String, provider: String, items: List<JSONObject>) {
        ads["$appId/$provider"] = JSONArray(items)
    }

    fun putBaseTemplate(appId: String, template: String) {
        templates[appId] = template
    }

    fun start(): StoriesServer {
        val password = "stand-in".toCharArray()
        val file = File.createTempFile("stories-server", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", String(password), "-keypass", String(password)
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        file.delete()

        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val serverContext = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("server", keys.getCertificate("server"))
        }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        // A public server's certificate chains to the device's CA store; this self-signed one,
        // made fresh at each start, is trusted only by clients that install this context.
        clientContext = SSLContext.getInstance("TLS").apply { init(null, trustManagers.trustManagers, null) }

        // Unlike the public API's fixed host, port 0 takes a free port at each start, so callers
        // must read url after start() and not reuse it across runs.
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(serverContext)
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trim('/').split('/')
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        requests.add(exchange.requestURI.toString())
        val body: String? = when {
            exchange.requestMethod != "GET" -> null
            path.size == 6 && path[0] == "widgets" && path[2] == "widget" && path[3] == "custom" && path[5] == "mobile" ->
                widgets["${path[1]}/${path[4]}"]?.let { page(it, "stories", query) }?.toString()
            path.size == 4 && path[0] == "monetize" && path[1] == "v1" && path[3] == "items" ->
                ads["${path[2]}/${query["provider"]}"]?.let { page(JSONObject().put("items", it), "items", query) }?.toString()
            path.size == 4 && path[0] == "stories" && path[2] == "base-template" && path[3] == "mobile" -> templates[path[1]]
            else -> null
        }
        val bytes = (body ?: "Not found").toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body == null) "text/plain" else "application/json")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A copy of [json] holding only the requested page of its [key] array (page from 1). */
    private fun page(json: JSONObject, key: String, query: Map<String, String>): JSONObject {
        val all = json.getJSONArray(key)
        val size = query["size"]?.toIntOrNull() ?: all.length()
        val first = ((query["page"]?.toIntOrNull() ?: 1) - 1) * size
        val items = JSONArray()
        for (i in first until minOf(first + size, all.length())) items.put(all.get(i))
        return JSONObject(json.toString()).put(key, items)
    }
}
