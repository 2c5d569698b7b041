/*
 * Deletes the home by id, with the final flag set to true.
 */
package app.torbeto.relay

import android.content.Context

internal suspend fun performDeleteHome(ctx: Context, home: HomeRef) =
    HomesClient.deleteHome(RelayConfig.load(ctx), home.id, true)
