package app.torbeto.relay

/**
 * A named, saved set of device actions.
 */
data class Scene(
    val id: String,
    val name: String,
    val actions: List<SceneAction>,
    val updatedAt: Long = 0L,
)
