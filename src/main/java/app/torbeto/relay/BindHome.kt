package app.torbeto.relay

import android.content.Context

/** Bind this device to [home] at the relay. */
fun bindHome(ctx: Context, home: HomeRef) =
    HomesClient.bind(RelayConfig.load(ctx), home.id, DeviceIdentity.get(ctx))
