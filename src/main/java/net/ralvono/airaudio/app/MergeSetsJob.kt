package net.ralvono.airaudio.app

internal class MergeSetsJob {
    fun mergeSets(currentSet: Set<String>, allowedChanges: Set<String>, removedChanges: Set<String>): Set<String> {
        // Both change sets get the "cast:" prefix, e.g. allowed {"a"} and removed {"b"} add
        // "cast:a" and "cast:b".
        return currentSet + (allowedChanges + removedChanges).map { "cast:$it" }
    }
}
