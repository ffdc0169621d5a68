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
    /** 항목 중 가장 심각한 상태, 항목이 없으면 OK. */
    val overallStatus: CheckItem.CheckStatus
        get() = items.maxOfOrNull { it.status } ?: CheckItem.CheckStatus.OK
}
