package net.ralvono.airaudio.app

internal class MergeSetsJob {
    fun mergeSets(currentSet: Set<String>, castHosts: Set<String>, reconnectingCastHosts: Set<String>): Set<String> {
        // Cast speakers being reconnected still count as connected, as CastManager.isConnected
        // has it; both sets get the "cast:" prefix, e.g. {"a"} and {"b"} add "cast:a" and "cast:b".
        return currentSet + (castHosts + reconnectingCastHosts).map { "cast:$it" }
    }
}
