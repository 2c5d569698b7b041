/*
 * Creates a home off the main thread and, on success, binds the fragment to the new home and
 * relay.
 */
package app.torbeto.relay

import android.content.Context
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeFragment.addHome(ctx: Context, name: String) {
    val located = withContext(Dispatchers.IO) { createHomeFor(ctx, name) } ?: run {
        // The view may be gone once the IO call returns, so both paths recheck the binding before
        // touching the UI.
        if (_binding == null) return
        Snackbar.make(binding.root, R.string.home_add_failed, Snackbar.LENGTH_SHORT).show()
        return
    }
    if (_binding == null) return
    applyHomeBinding(located.homeId, located.relayId)
}
