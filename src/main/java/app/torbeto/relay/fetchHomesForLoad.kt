/*
 * Lists the homes, reloading config from the context on every call.
 */
package app.torbeto.relay

import android.content.Context

internal suspend fun fetchHomesForLoad(ctx: Context): List<HomeRef>? {
    return HomesClient.list(RelayConfig.load(ctx))
}
