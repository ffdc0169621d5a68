package net.ralvono.airaudio.app

/** Maps each speaker's id to its level from [levels], defaulting to 0.5. */
internal suspend fun buildLevelMap(items: List<Speaker>, levels: Map<String, Float>): Map<String, Float> =
    items.associate { it.id to (levels[it.key] ?: 0.5f) }
