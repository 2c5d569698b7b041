package app.torbeto.relay

// Ask the server which of the given plugs are claimed.
suspend fun HomeFragment.refreshCurtainClaimed(config: RelayConfig, udns: List<String>):
  Set<String> = HomesClient.claimedPlugs(config, udns)
