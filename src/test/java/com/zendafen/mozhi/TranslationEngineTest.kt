package com.zendafen.mozhi

import com.zendafen.mozhi.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The translation chain: ML Kit → Bhashini server → MyMemory → Cloud, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TranslationEngineTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private lateinit var engine: TranslationEngine

    @Before fun setUp() { StubServer.pointPrefs(app); engine = TranslationEngine(app) }
    /**
     * StubServer.start() puts MYMEMORY_URL and CLOUD_URL back after a test moves them. The server
     * URL is reset by setUp's pointPrefs.
     */
    @After fun tearDown() { engine.close(); StubServer.start() }

    private fun translate(text: String, source: String, target: String): Result<Translated> {
        var r: Result<Translated>? = null
        engine.translateDetailed(text, source, target) { r = it }
        waitUntil { r != null }
        return r!!
    }

    private fun label(id: Int) = app.getString(id)

    @Test
    fun eachProviderTakesOverWhenTheOneBeforeFails() {
        // Malayalam isn't on the phone, and the Bhashini server is down: MyMemory answers.
        prefs.serverUrl = "https://127.0.0.1:1/down"
        assertEquals(Translated("[en] സുപ്രഭാതം", label(R.string.by_mymemory)), translate("സുപ്രഭാതം", "ml", "en").getOrThrow())

        TranslationEngine.MYMEMORY_URL = StubServer.base + "/gone"
        prefs.cloudKey = "test-key"
        assertEquals(Translated("[en] സുപ്രഭാതം", label(R.string.panel_attribution)), translate("സുപ്രഭാതം", "ml", "en").getOrThrow())

        // Without Cloud every route fails; the last error (MyMemory's) is reported, not the first (offline).
        prefs.cloudKey = ""
        assertEquals("HTTP 404", translate("സുപ്രഭാതം", "ml", "en").exceptionOrNull()?.message)
    }

    @Test
    fun sameLanguageNoProviderAndPrepare() {
        // When source and target are the same, the text comes back unchanged with an empty label.
        assertEquals(Translated("Hallo", ""), translate("Hallo", "de", "de").getOrThrow())
        assertEquals(label(R.string.error_ml_unavailable), translate("Bonjour", "ml", "fr").exceptionOrNull()?.message)

        fun prepare(pair: LanguagePair): Pair<Boolean, String> {
            var r: Pair<Boolean, String>? = null
            engine.prepare(pair) { ok, status -> r = ok to status }
            waitUntil { r != null }
            return r!!
        }
        prefs.serverUrl = "https://127.0.0.1:1/down"
        prefs.cloudKey = "test-key"
        // With Bhashini down and a Cloud key set, prepare reports ready through Cloud.
        assertEquals(true to label(R.string.status_cloud_ready), prepare(LanguagePair.MALAYALAM))
    }
}
