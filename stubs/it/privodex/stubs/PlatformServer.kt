/*
 * Stand-in for the platform server (BuildConfig.baseUrl and baseUrlBiometry): an in-process HTTP
 * server on 127.0.0.1. GET getUrl serves the app config it is given, any other GET a page naming its
 * path; POST getBiometricToken issues a token per username and POST checkToken checks username and
 * token pairs, answering as the biometry server does ({"codiceEsito", "data", "descrizione"}).
 */
package it.privodex.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class PlatformServer private constructor() {
    /** The app config served by getUrl. */
    @Volatile
    var config: JSONObject = JSONObject()
    private val tokens = ConcurrentHashMap<String, String>()
    private val sessions = AtomicInteger()
    private val server = MockWebServer()

    /** Base URL, ending in "/". */
    fun url(): String = server.url("/").toString()

    /** Issues a new token for [username], replacing any earlier one. */
    fun issueToken(username: String): String = UUID.randomUUID().toString().also { tokens[username] = it }

    fun tokenOf(username: String): String? = tokens[username]

    fun shutdown() = server.shutdown()

    private fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: "/"
        if (request.method == "GET") {
            return if (path == "/getUrl") json(config)
            else MockResponse().setHeader("Content-Type", "text/html")
                .setBody("<html><body><h1>Page $path</h1></body></html>")
        }
        val body = try {
            JSONObject(request.body.readUtf8())
        } catch (e: Exception) {
            return MockResponse().setResponseCode(400)
        }
        val username = body.optString("username")
        return when (path) {
            "/getBiometricToken" ->
                if (username.isEmpty()) json(refusal("username missing"))
                else json(JSONObject().put("codiceEsito", 0).put("data", issueToken(username)))
            "/checkToken" ->
                if (username.isEmpty() || tokens[username] != body.optString("face_id_token")) json(refusal("invalid token"))
                else json(JSONObject().put("codiceEsito", 0).put("data", "session-$username-${sessions.incrementAndGet()}"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun refusal(why: String) = JSONObject().put("codiceEsito", 1).put("descrizione", why)

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    companion object {
        @JvmStatic
        fun start(): PlatformServer = PlatformServer().also {
            it.server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = it.dispatch(request)
            }
            it.server.start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }
}
