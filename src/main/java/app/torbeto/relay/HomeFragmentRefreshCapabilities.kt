package app.torbeto.relay

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Ask the server what this account can do, with retry.
 *
 * The probe is retried with growing backoffs until the server answers.
 * Whatever the last attempt reported is recorded as the server's
 * reachability, and a successful answer also marks the server as pulled.
 */
suspend fun HomeFragment.refreshCapabilities(ctx: Context) {
  val app = ctx.applicationContext
  // Four tries at most: immediately, then after 1.5 s, 3 s and 6 s, about 10.5 s of waiting in
  // all.
  val delays = listOf(0L, 1500L, 3000L, 6000L)
  var reachable = false
  for (backoff in delays) {
    // A detached fragment has nothing to render into.
    if (_binding == null) return
    if (backoff > 0) delay(backoff)
    reachable = withContext(Dispatchers.IO) {
      pullOnly(app)
    }
    if (reachable) break
  }
  // Same guard as above: the view may be gone after the retry backoffs.
  if (_binding == null) return
  // Reachability is recorded even when every try failed, so a lost server shows as unreachable.
  serverReachable = reachable
  if (reachable) serverPulled = true
  gateEntryPoints()
  // While the page is busy, its own render picks this up later.
  if (!busy) render()
  // The pull also brought who is online in this home.
  refreshPresence()
}
