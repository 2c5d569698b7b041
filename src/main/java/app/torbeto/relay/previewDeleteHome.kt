/*
 * Makes the same delete call as performDeleteHome, but with the final flag false.
 */
package app.torbeto.relay

import android.content.Context

internal suspend fun previewDeleteHome(ctx: Context, home: HomeRef) =
    HomesClient.deleteHome(RelayConfig.load(ctx), home.id, false)
