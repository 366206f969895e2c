/*
 * Tests TranslationEngine's MyMemory path against an in-process HttpServer on a free loopback
 * port. setUp registers a /get handler that records each decoded query and answers with whatever
 * reply returns, then points MYMEMORY_URL at it, clears the server address and builds the engine.
 * tearDown closes the engine, stops the server and puts the static URL back. Tests swap reply to
 * simulate the responses they need.
 */
package com.zendafen.mozhi

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MyMemory on its own (Malayalam has no phone model; no server, no Cloud key), against a tiny local server. */
@RunWith(RobolectricTestRunner::class)
class MyMemoryTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private val asked = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Volatile because tests replace it on their own thread while the handler reads it on the
     * server's. The default answers 200 with q prefixed by "[en] ".
     */
    @Volatile private var reply: (String) -> Pair<Int, JSONObject> = { q -> 200 to ok("[en] $q") }
    /**
     * Port 0 lets the system pick a free port, which setUp reads back into the URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Captured when the test instance is made so tearDown can restore the static.
     */
    private val saved = TranslationEngine.MYMEMORY_URL
    private lateinit var engine: TranslationEngine

    private fun ok(text: String, status: Int = 200) = JSONObject().put("responseStatus", status)
        .put("responseData", JSONObject().put("translatedText", text))

    @Before fun setUp() {
        server.createContext("/get") { ex ->
            val q = URLDecoder.decode(ex.requestURI.rawQuery.substringAfter("q=").substringBefore('&'), "UTF-8")
            asked += q
            val (code, body) = reply(q)
            val bytes = body.toString().toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        TranslationEngine.MYMEMORY_URL = "http://127.0.0.1:${server.address.port}/get"
        // An empty server address leaves MyMemory as the provider under test.
        Prefs(app).serverUrl = ""
        engine = TranslationEngine(app)
    }

    @After fun tearDown() { engine.close(); server.stop(0); TranslationEngine.MYMEMORY_URL = saved }

    private fun translate(text: String): Result<String> {
        // The engine delivers its result through a callback, so it is captured here and the test
        // waits until it arrives.
        var r: Result<String>? = null
        engine.translate(text, "ml", "en") { r = it }
        waitUntil { r != null }
        return r!!
    }

    @Test
    fun longTextGoesInPiecesOfAtMost450Bytes() {
        // Eight Malayalam sentences, too long for one request. They must go out in two pieces,
        // each at most 450 UTF-8 bytes and ending on a full stop.
        val sentences = List(8) { "രോഗിക്ക് $it ഗ്ലാസ് വെള്ളം കൊടുക്കുക." }
        val result = translate(sentences.joinToString("  ")).getOrThrow()
        assertEquals(2, asked.size)
        asked.forEach { assertTrue(it.toByteArray().size <= 450 && it.endsWith(".")) }
        // Joining the pieces with one space gives back the sentences, so no text is lost or
        // repeated and the double space at the cut is dropped.
        assertEquals(sentences.joinToString(" "), asked.joinToString(" "))
        assertEquals(asked.joinToString(" ") { "[en] $it" }, result)
    }

    @Test
    fun theFreeLimitIsReportedHoweverItShows() {
        val limit = app.getString(R.string.error_free_limit)
        // The limit must be reported in three forms: an HTTP 429, a 200 whose body has
        // responseStatus 429, and a 200 whose text is the quota warning.
        reply = { 429 to JSONObject() }
        assertEquals(limit, translate("നന്ദി").exceptionOrNull()?.message)
        reply = { 200 to ok("", status = 429) }
        assertEquals(limit, translate("നന്ദി").exceptionOrNull()?.message)
        reply = { 200 to ok("MYMEMORY WARNING: YOU USED ALL AVAILABLE FREE TRANSLATIONS FOR TODAY") }
        assertEquals(limit, translate("നന്ദി").exceptionOrNull()?.message)
    }
}
