package app.torbeto.relay

/** A timed automation targeting either a device or a scene. */
data class Schedule(
    val id: String,
    val targetType: String,   // "device" | "scene"
    val udn: String?,         // device target
    val sceneId: String?,     // scene target
    val action: String,       // ACTION_* below
    val hour: Int,
    val minute: Int,
    val days: Set<Int>,
    val enabled: Boolean,
) {
    /**
     * A schedule with TARGET_DEVICE is expected to fill udn, and one with TARGET_SCENE to fill
     * sceneId; ACTION_APPLY suits scene targets.
     */
    companion object {
        const val TARGET_DEVICE = "device"
        const val TARGET_SCENE = "scene"
        const val ACTION_ON = "on"
        const val ACTION_OFF = "off"
        const val ACTION_APPLY = "apply"
    }
}
