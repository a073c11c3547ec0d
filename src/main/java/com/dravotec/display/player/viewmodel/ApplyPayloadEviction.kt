package com.dravotec.display.player.viewmodel

import com.dravotec.display.player.api.models.PlaylistMedia

internal suspend fun PlayerViewModel.resolveAndEvict(all: List<PlaylistMedia>, active: Set<String>) {
    // Resolve every item into the cache; a failure is ignored so one bad
    // item doesn't stop the rest. Then drop files no longer in [active].
    for (item in all) {
        runCatching { mediaCache.resolve(item) }
    }
    // Runs after every resolve has been attempted, so a failed item never skips eviction.
    mediaCache.evictUnreferenced(active)
}
