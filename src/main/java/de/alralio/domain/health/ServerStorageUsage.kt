/*
 * Immutable storage report: each measurement is a byte count stamped with epoch milliseconds, and
 * a breakdown lists named entries. Every top-level part defaults to null, so a report can carry
 * any subset of them.
 */
package de.alralio.domain.health

data class ServerStorageUsage(
    val server: Measurement? = null,
    val alraLio: Measurement? = null,
    val alraLioData: Measurement? = null,
    val breakdown: Breakdown? = null,
) {
    data class Measurement(
        val bytes: Long,
        val observedAtEpochMillis: Long,
    )

    /**
     * complete is stored apart from each Entry's incomplete flag, so the breakdown and each entry
     * report completeness independently.
     */
    data class Breakdown(
        val observedAtEpochMillis: Long,
        val complete: Boolean,
        val entries: List<Entry>,
    )

    data class Entry(
        val category: String,
        val name: String,
        val bytes: Long,
        val dataBytes: Long? = null,
        val jarBytes: Long? = null,
        val incomplete: Boolean = false,
        val previousMeasurement: Measurement? = null,
    )
}
