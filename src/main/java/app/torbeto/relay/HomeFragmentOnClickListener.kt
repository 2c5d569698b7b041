/*
 * Binds a device row's switch click to a single state write on the home fragment, forwarding the
 * values captured when the row was built.
 */
package app.torbeto.relay

import android.view.View
import com.google.android.material.switchmaterial.SwitchMaterial

class HomeFragmentOnClickListener(
    val wasChecked: Boolean,
    val isChecked: Boolean,
    val fragment: HomeFragment,
    val anchor: View,
    val homeId: String,
    val relayId: String,
    val homeName: String,
    val meta: DeviceMeta,
    val toggle: SwitchMaterial,
    val hasRelay: Boolean,
    val isPending: Boolean,
) : View.OnClickListener {
    /**
     * Arguments are passed by position, so their order must match the parameter list of
     * handleToggleClick.
     */
    override fun onClick(v: View?) {
        handleToggleClick(wasChecked, isChecked, fragment, anchor, homeId, relayId, homeName, meta, toggle, hasRelay, isPending, v)
    }
}

/** The device switch's click: one on/off write, if the row was operable and not pending when built. */
internal fun handleToggleClick(
    canControl: Boolean, pending: Boolean, fragment: HomeFragment, row: View, udn: String, name: String,
    deviceType: String, meta: DeviceMeta, sw: SwitchMaterial, reachable: Boolean, serverKnown: Boolean, v: View?,
) {
    // Any other combination ignores the click; the row's stored brightness is sent along with the
    // write.
    if (canControl && !pending) fragment.setDeviceState(row, udn, name, deviceType, meta.brightness, sw, reachable, serverKnown)
}
