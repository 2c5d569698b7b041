package app.torbeto.relay

import android.content.Context

// Save a new name for the home on the server.
suspend fun HomeFragment.renameHomeDialogSaved(
  ctx: Context,
  home: HomeRef,
  name: String,
): String? = HomesClient.renameHome(RelayConfig.load(ctx), home.id, name)
