package app.torbeto.relay

import android.content.Context

// Reload the home list from the server.
suspend fun HomeFragment.renameHomeDialogLoad(ctx: Context): List<HomeRef>? =
  HomesClient.list(RelayConfig.load(ctx))
