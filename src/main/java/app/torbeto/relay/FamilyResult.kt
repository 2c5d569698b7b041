package app.torbeto.relay

/**
 * Two-state result for the Family roster: [Ok] carries the resolved
 * roster, [Err] carries a message describing the failure.
 */
sealed class FamilyResult {
    /** The roster resolved successfully. */
    data class Ok(val roster: Roster) : FamilyResult()

    /** The roster could not be resolved; [message] describes why. */
    data class Err(val message: String) : FamilyResult()
}
