package app.torbeto.relay

/**
 * Home roster. [youRole] is our own role in this home, if any; [members] are the home's members.
 */
data class Roster(
    val youRole: String?,
    val members: List<Member>,
)
