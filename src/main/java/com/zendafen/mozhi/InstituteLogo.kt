package com.zendafen.mozhi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Downloads and caches an institute logo. The image is fetched over HTTPS once, then shown from
 * the local cache. Returns a Bitmap on the main thread, or null on any failure.
 */
object InstituteLogo {

    /**
     * One worker thread runs loads one at a time, so two loads of the same URL don't write the
     * file at once.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private fun file(context: Context, url: String): File =
        File(context.filesDir, "inst_logo_" + Integer.toHexString(url.hashCode()) + ".img")

    /** Load the institute's logo: from the on-disk cache if present, otherwise a one-off HTTPS fetch. */
    fun load(context: Context, url: String, callback: (Bitmap?) -> Unit) {
        // Non-HTTPS URLs are refused before any work; the callback then runs at once on the
        // caller's thread.
        if (!url.startsWith("https://")) { callback(null); return }
        val f = file(context, url)
        io.execute {
            val bmp = runCatching {
                // An empty file is treated as missing, so a download that wrote nothing is
                // retried.
                if (!f.exists() || f.length() == 0L) {
                    val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 10000; readTimeout = 15000 }
                    try { c.inputStream.use { inp -> FileOutputStream(f).use { out -> inp.copyTo(out) } } }
                    finally { c.disconnect() }
                }
                // Any exception, or an undecodable file, yields null; a part-written file is
                // dropped so the next load fetches it again.
                BitmapFactory.decodeFile(f.path)
            }.onFailure { f.delete() }.getOrNull()
            // The callback always runs on the main thread, so it can touch views.
            main.post { callback(bmp) }
        }
    }

    /** Drop every cached logo. */
    fun clear(context: Context) {
        context.filesDir.listFiles()?.filter { it.name.startsWith("inst_logo_") }?.forEach { it.delete() }
    }
}
