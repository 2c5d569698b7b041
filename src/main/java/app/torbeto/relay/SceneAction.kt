package app.torbeto.relay

/**
 * The target state of one device (identified by its UDN) within a [Scene].
 */
data class SceneAction(
    val udn: String,
    val on: Boolean,
    val brightness: Int? = null,
)
