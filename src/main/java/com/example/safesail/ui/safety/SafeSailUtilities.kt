/*
 * Formats coordinates as fixed decimal text and hands a phone number or plain text to other apps
 * through Android intents; nothing here places a call or sends anything itself.
 */
package com.example.safesail.ui.safety

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

/** Decimal degrees with five places, about a metre, e.g. 59.32932. */
val Double.coordinateText: String
    get() = String.format(Locale.US, "%.5f", this)

object SafeSailUtilities {
    /** Opens the dialer with the number filled in; the user places the call. */
    fun call(context: Context, phone: String) {
        // Encoding keeps characters such as '#' inside the number instead of letting them end the
        // tel: URI.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone.trim()))))
    }

    /** Opens the share sheet with plain text. */
    fun shareText(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(send, null))
    }
}
