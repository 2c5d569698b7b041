/*
 * Makes the footer view, if present under the given root, open the string resource's URL in a
 * viewing activity when tapped.
 */
package app.torbeto.relay

import android.content.Intent
import android.net.Uri
import android.view.View

object TeaglesFooter {
    fun bind(root: View) {
        val footer = root.findViewById<View>(R.id.teaglesFooter) ?: return
        footer.setOnClickListener { v ->
            runCatching {
                v.context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(v.context.getString(R.string.teagles_url)),
                    ),
                )
            }
        }
    }
}
