/*
 * Collects top-level helpers for the mediation SDK, which Java callers see as static methods of
 * CASUtils. They cover tagged logging, class lookup by name, JSON reading of string arrays, bid
 * responses and no-bid reasons, error-code mapping, and conversion of ad sizes to pixel layout
 * params. There are also cache-file naming, draining an event's runnables, and view and window
 * utilities. The functions keep no state of their own. Several catch failures and log them, while
 * parseBidResponse lets JSONException propagate.
 */
@file:JvmName("CASUtils")

package com.velvovik.internal

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdSize
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun DebugUnit.logUnitMessage(level: Int, message: String) {
    // level is passed as the Log priority, and the message is prefixed with the unit's logTag and
    // a space.
    Log.println(level, "CAS.AI", logTag + " " + message)
}

fun findClass(name: String): Class<*>? {
    return try {
        // Any failure to find, load or initialize the class yields null instead of throwing.
        Class.forName(name)
    } catch (_: Throwable) {
        null
    }
}

fun JSONObject.getStringArray(name: String): Array<String>? {
    // A missing key or a non-array value returns null without logging.
    val jsonArray = opt(name) as? JSONArray ?: return null
    val scope = "Opt Array failed for name " + name
    try {
        // A null element makes getString throw, so the whole result becomes null after the error
        // is logged.
        return Array(jsonArray.length(), jsonArray::getString)
    } catch (e: Throwable) {
        ErrorReporter.logError(e, StringBuilder("Service: ").append(scope).append(' '), 6, "CAS.AI")
    }
    return null
}

/**
 * Codes not listed pass through unchanged, e.g. 1002 becomes 7 while 3001 stays 3001.
 */
fun mapErrorCode(fanErrorCode: Int): Int {
    return when (fanErrorCode) {
        1001 -> 1
        1002 -> 7
        1004 -> 6
        2001 -> 11
        2002 -> 12
        2003 -> 13
        else -> fanErrorCode
    }
}

fun AdSize.createLayoutParams(context: Context): ViewGroup.LayoutParams {
    val displayMetrics = context.resources.displayMetrics
    // Heights of 250 and more fall back to the medium rectangle height
    val height = if (this.height < 250) this.height else AdSize.MEDIUM_RECTANGLE.height
    val width = this.width
    val density = displayMetrics.density
    return ViewGroup.LayoutParams(
        (width * density + 0.5f).toInt(),
        (height * density + 0.5f).toInt()
    )
}

fun AdSize.createLayoutParamsForType(context: Context, type: Int): ViewGroup.LayoutParams {
    val displayMetrics = context.resources.displayMetrics
    // Types 0 to 2 pick a fixed size and any other type keeps the receiver size; unlike
    // createLayoutParams, no height cap applies.
    val actualSize = when (type) {
        0 -> AdSize.BANNER
        1 -> AdSize.LEADERBOARD
        2 -> AdSize.MEDIUM_RECTANGLE
        else -> this
    }
    return ViewGroup.LayoutParams(
        (actualSize.width * displayMetrics.density + 0.5f).toInt(),
        (actualSize.height * displayMetrics.density + 0.5f).toInt()
    )
}

@Throws(JSONException::class)
fun JSONObject.parseBidResponse(auctionId: String): BidResponse? {
    // Walks seatbid, then each seat's bid array, in the OpenRTB response layout. An empty object,
    // a missing seatbid or no match returns null.
    if (isEmpty()) return null
    val seatBids = optJSONArray("seatbid") ?: return null
    for (s in 0 until seatBids.length()) {
        val seatBid = seatBids.getJSONObject(s)
        val bids = seatBid.optJSONArray("bid") ?: continue
        for (b in 0 until bids.length()) {
            val bid = bids.getJSONObject(b)
            if (bid.isEmpty())
                continue
            // A seat with exactly one bid accepts it whatever its impid; otherwise impid must
            // equal auctionId.
            if (bids.length() == 1 || bid.optString("impid") == auctionId) {
                return BidResponse(
                    bid,
                    seatBid.optString("seat"),
                    this.optString("bidid"),
                    this.optString("cur", "USD"),
                    bid.optDouble("price", 0.0),
                    bid.optString("adm")
                )
            }
        }
    }
    return null
}

fun Context.getPrefFile(prefSuffix: String): File {
    // Only builds the path in the cache directory; the file is not created.
    return File(cacheDir, "CAStata" + prefSuffix)
}

fun JSONObject.getNoBidReason(): String {
    // A missing or non-numeric nbr reads as 0 and gives "No bid".
    return when (optInt("nbr")) {
        1 -> "Technical Error"
        2 -> "Invalid Request"
        3 -> "Known Web Spider"
        4 -> "Suspected Non-Human Traffic"
        5 -> "Cloud, Data center, or Proxy IP"
        6 -> "Unsupported Device"
        7 -> "Blocked Publisher or Site"
        8 -> "Unmatched User"
        9 -> "Daily Reader Cap Met"
        10 -> "Daily Domain Cap Met"
        else -> "No bid"
    }
}

/** Runs every queued runnable after detaching them from the event. */
fun CASEvent<Runnable>.forEach() {
    // head is read before clear() so the detached chain can still be walked.
    var current = head
    clear()
    while (current != null) {
        val node = current
        // next is taken before running the node, so the walk follows the chain as it was when
        // detached.
        current = node.next

        try {
            node.value.run()
        } catch (e: Throwable) {
            // A throwing runnable is logged and the remaining ones still run.
            Log.e("CAS", "From event", e)
        }
    }
}

private fun JSONObject.isEmpty(): Boolean {
    return length() == 0
}

/** Short key made of the string length and its lowercased last character. */
fun String.shortkey(): String {
    // For example "Banner" gives "6r".
    return if (isEmpty()) "" else length.toString() + last().lowercaseChar()
}

fun View.removeFromParent() {
    try {
        (parent as? ViewGroup)?.removeView(this)
    } catch (e: Throwable) {
        ErrorReporter.logError(e, StringBuilder("Service: Remove View from parent failed "), 6, "CAS.AI")
    }
}

fun hideSystemBars(window: Window?) {
    try {
        // A null window throws here and is logged by the catch below.
        val controller = WindowCompat.getInsetsController(window!!, window.decorView)
        // 2: show transient bars by swipe
        controller.e(2)
        controller.a(WindowInsetsCompat.Type.f())
    } catch (e: Throwable) {
        ErrorReporter.logError(e, StringBuilder("Service: Hide System bars failed "), 6, "CAS.AI")
    }
}
