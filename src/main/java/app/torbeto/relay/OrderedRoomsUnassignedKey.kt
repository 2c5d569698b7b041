package app.torbeto.relay

// Stable sort: named rooms alphabetically; the "unassigned" bucket pinned last.
fun orderedRooms(byRoom: Map<String, List<Map<String, Any>>>, unassigned: String): List<String> =
    byRoom.keys.sortedWith(compareBy<String>({ it == unassigned }, { it.lowercase() }))
