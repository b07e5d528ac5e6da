/*
 * Shared helpers for the activities. Network requests run on one cached thread pool and report
 * back on the main thread through onMain, and every outgoing URL, images and zip downloads
 * included, passes through serverUrl. The file also wraps dialogs, ads, analytics and Play Store
 * links. It handles zip download and unpacking behind a progress bar, plus small JSON, date and
 * unit conversions.
 */
package com.sylanix.apps.tamil.ghost.stories

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

const val adIdInterstitial = "article_interstitial"
const val adIdBanner = "store_banner"

private val network = Executors.newCachedThreadPool()

/**
 * Callbacks that touch views must run on the main thread; posting to the main looper delivers them
 * there even when this is called from a pool thread.
 */
private fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

fun log(text: String) {
    Log.d("WHILOGS", text)
}

/**
 * Where a URL of the app's goes: with the system property reader.server set (for example
 * http://127.0.0.1:8080), https://host/path goes to <reader.server>/host/path; unset, unchanged.
 */
fun serverUrl(url: String): String {
    val server = System.getProperty("reader.server") ?: return url
    val parsed = URL(url)
    return server.trimEnd('/') + "/" + parsed.host + parsed.file
}

/**
 * Sends a GET, or a POST of body, off the main thread. done gets, on the main thread, whether the
 * answer was a 200, its status (0 when no connection was made), its text and an error message.
 */
private fun httpRequest(url: String, body: String?, done: (Boolean, Int, String?, String?) -> Unit) {
    network.execute {
        // Each branch builds a callback instead of calling done directly, so done runs exactly
        // once and only on the main thread via onMain.
        val result: () -> Unit = try {
            val connection = URL(serverUrl(url)).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // A non-null body switches the request to a JSON POST; a null body leaves the default
            // GET.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode sends the request. Only 200 counts as success, so a 201 or 204
            // comes back as a failure with the message HTTP 201 or HTTP 204.
            val code = connection.responseCode
            if (code == 200) {
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                ({ done(true, code, text, null) })
            } else {
                ({ done(false, code, null, "HTTP $code") })
            }
        } catch (e: Exception) {
            ({ done(false, 0, null, e.toString()) })
        }
        onMain(result)
    }
}

internal fun httpGetText(url: String, done: (Boolean, Int, String?) -> Unit) {
    httpRequest(url, null) { success, code, text, _ -> done(success, code, text) }
}

private fun jsonRequest(url: String, body: String?, done: (Boolean, Int, JSONObject?, String?) -> Unit) {
    httpRequest(url, body) { success, code, text, error ->
        val json = try { text?.let { JSONObject(it) } } catch (e: Exception) { null }
        // A 200 whose body is not a JSON object becomes a failure with the message Not JSON;
        // non-200 answers keep their own error and a null object.
        if (success && json == null) done(false, code, null, "Not JSON") else done(success, code, json, error)
    }
}

fun httpGetJSON(context: Context, url: String, done: (Boolean, Int, JSONObject?, String?) -> Unit) {
    jsonRequest(url, null, done)
}

fun Activity.httpGetJSON(url: String, done: (Boolean, Int, JSONObject?, String?) -> Unit) {
    httpGetJSON(this, url, done)
}

fun httpPostJSON(context: Context, url: String, json: JSONObject, done: (Boolean, Int, JSONObject?, String?) -> Unit) {
    jsonRequest(url, json.toString(), done)
}

/** Image loading for the whole app; its downloader sends every image URL through serverUrl. */
fun initImageLoader(context: Context) {
    // In this downloader only http and https URIs reach getStreamFromNetwork, so file, asset and
    // drawable URIs are not rewritten.
    val downloader = object : BaseImageDownloader(context) {
        override fun getStreamFromNetwork(imageUri: String, extra: Any?): InputStream =
            super.getStreamFromNetwork(serverUrl(imageUri), extra)
    }
    val loader = ImageLoader.getInstance()
    // ImageLoader is a process-wide singleton and ignores a second init. Destroying the existing
    // instance first lets this call take effect again with the new downloader.
    if (loader.isInited) loader.destroy()
    loader.init(ImageLoaderConfiguration.Builder(context).imageDownloader(downloader).build())
}

fun showImage(context: Context, url: String, imageView: ImageView) {
    // Images are cached in memory and on disk, so a URL shown once can load again without the
    // network; one placeholder shows while loading and another on failure.
    val options = DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.image_loading)
        .showImageOnFail(R.drawable.no_image)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build()
    ImageLoader.getInstance().displayImage(url, imageView, options)
}

fun Activity.showImage(imageUrl: String, imageView: ImageView) {
    showImage(this, imageUrl, imageView)
}

/**
 * Clearing the layout first means calling this again replaces the banner instead of adding a
 * second one.
 */
fun showBanner(activity: Activity, layout: LinearLayout) {
    val adView = AdView(activity)
    adView.setAdSize(AdSize.BANNER)
    adView.setAdUnitId(adIdBanner)
    layout.removeAllViews()
    layout.addView(adView)
    adView.loadAd(AdRequest.Builder().build())
}

fun sendFirebaseEvent(analytics: FirebaseAnalytics, name: String) {
    analytics.logEvent(name, Bundle())
}

fun showMessage(context: Context, title: String, text: String, onOk: () -> Unit) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(text)
        .setCancelable(false)
        .setPositiveButton("OK") { _, _ -> onOk() }
        .show()
}

fun Activity.showMessage(title: String, text: String, onOk: () -> Unit) {
    showMessage(this, title, text, onOk)
}

fun informUser(context: Context, title: String, text: String, action: Pair<String, () -> Unit>) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(text)
        .setCancelable(false)
        .setPositiveButton(action.first) { _, _ -> action.second() }
        .show()
}

fun showPromoDialog(context: Context, title: String, description: String, imageUrl: String, onOpen: () -> Unit) {
    val image = ImageView(context)
    image.adjustViewBounds = true
    showImage(context, imageUrl, image)
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(description)
        .setView(image)
        .setPositiveButton("திற") { _, _ -> onOpen() }
        .setNegativeButton("பிறகு", null)
        .show()
}

private fun openStore(context: Context, marketUri: String, webUrl: String) {
    // Tries the market: URI first; when no installed app handles it, falls back to the web page of
    // the same listing.
    var intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUri))
    if (intent.resolveActivity(context.packageManager) == null) {
        intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
    }
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        log(e.toString())
    }
}

fun openPlayStore(context: Context, appId: String) {
    openStore(context, "market://details?id=$appId", "https://play.google.com/store/apps/details?id=$appId")
}

fun openPlayStoreChannel(context: Context) {
    openStore(context, "market://search?q=pub:Sylanix", "https://play.google.com/store/apps/developer?id=Sylanix")
}

/**
 * Downloads url into <filesDir>/<folderName>, unpacking the zip there, behind a progress dialog.
 * On failure the message says so, nothing is kept and onFail runs.
 */
fun downloadZipFile(
    context: Context, zipName: String, folderName: String, sizeBytes: Int, title: String,
    message: String, url: String, onDone: () -> Unit, onFail: () -> Unit
) {
    val progress = ProgressDialog(context)
    progress.setTitle(title)
    progress.setMessage(message)
    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
    progress.max = 100
    progress.setCancelable(false)
    progress.show()
    network.execute {
        val zipFile = File(context.cacheDir, zipName)
        val part = File(context.filesDir, "$folderName.part")
        val ok = try {
            val connection = URL(serverUrl(url)).openConnection() as HttpURLConnection
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
            connection.inputStream.use { input ->
                zipFile.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        total += n
                        // Progress is the share of the expected size, capped at 100: with a size
                        // of 2,000,000 bytes, 500,000 bytes read gives 25. With no size given, the
                        // bar stays at 0.
                        val percent = if (sizeBytes > 0) (total * 100 / sizeBytes).toInt().coerceAtMost(100) else 0
                        onMain { progress.progress = percent }
                    }
                }
            }
            // Unpacks into a .part folder first, so an existing copy of the folder stays in place
            // until unpacking has fully succeeded.
            part.deleteRecursively()
            ZipInputStream(zipFile.inputStream()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val file = File(part, entry.name)
                    // Parent folders are created for each file because a zip need not list
                    // directory entries before their files.
                    if (entry.isDirectory) file.mkdirs() else {
                        file.parentFile?.mkdirs()
                        file.outputStream().use { zip.copyTo(it) }
                    }
                    entry = zip.nextEntry
                }
            }
            // A zip with no entries creates no .part folder, and that counts as a failure.
            if (!part.exists()) throw IOException("Empty zip")
            val target = File(context.filesDir, folderName)
            target.deleteRecursively()
            // This rename's result is the value of the try, so ok is true only when the unpacked
            // folder sits under its final name.
            part.renameTo(target)
        } catch (e: Exception) {
            log(e.toString())
            false
        } finally {
            // Runs on both paths: the downloaded zip is always removed, and after a successful
            // rename the .part folder no longer exists, so this only clears a failed attempt.
            zipFile.delete()
            part.deleteRecursively()
        }
        onMain {
            progress.dismiss()
            if (ok) onDone() else {
                showMessage(context, "பதிவிறக்கம் தோல்வி", "புத்தகத்தை பதிவிறக்க முடியவில்லை. மீண்டும் முயற்சிக்கவும்.") {}
                onFail()
            }
        }
    }
}

/**
 * Adds every pair to the given object, overwriting keys already present, and returns that same
 * object.
 */
fun arguments(json: JSONObject, values: Map<String, Any>): JSONObject {
    values.forEach { (key, value) -> json.put(key, value) }
    return json
}

/**
 * Returns the stored value even when it is JSON null, because has is true for such keys.
 */
fun JSONObject.defaultIfNotFound(key: String, default: Any): Any = if (has(key)) get(key) else default

fun JSONObject.getStringArray(key: String): Array<String> {
    val array = getJSONArray(key)
    return Array(array.length()) { array.getString(it) }
}

fun JSONArray.intArray(): Array<Int> = Array(length()) { getInt(it) }

fun Date.getDisplayStringWithSlash(): String = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(this)

/**
 * Divides by scaledDensity, so 36 px at density 2 and font scale 1.0 gives 18 sp.
 */
fun pixelsToSp(context: Context, px: Float): Float = px / context.resources.displayMetrics.scaledDensity

/**
 * Truncates rather than rounds: 10.5 dp at density 1.5 is 15.75 px, returned as 15.
 */
fun Activity.dpToPixel(dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
