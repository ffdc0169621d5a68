package net.ralvono.airaudio.app

import java.time.LocalDateTime
import net.ralvono.airaudio.platform.WindowsSnapshot

/**
 * One check run's output; overallStatus follows the worst item, so a run with no items reports OK.
 */
data class CheckResult(
    val items: List<CheckItem>,
    val windows: WindowsSnapshot,
    val lan: List<LanAddress>,
    val probes: List<SpeakerProbe>,
    val takenAt: LocalDateTime,
) {
    /** The most severe status among the items, OK when there are none. */
    val overallStatus: CheckItem.CheckStatus
        get() = items.maxOfOrNull { it.status } ?: CheckItem.CheckStatus.OK
}
