package ads.util

/** The per ad unit impression cap from adUnitConfig, with its counters. */
class CapEntry(
    var maxCount: Long,
    var shownCount: Long,
    var windowMs: Long,
    var lastShownAt: Long,
)
