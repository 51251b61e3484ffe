/*
 * Holds one image or video creation record, with its draft, provider origin, model, creation time,
 * status and optional job, file and pricing data.
 */
package it.talsara.app

import it.talsara.shared.MediaKind
import it.talsara.shared.StudioDraft

data class Creation(
    val id: String,
    val kind: MediaKind,
    val draft: StudioDraft,
    val origin: String,
    val model: String,
    val created: Long,
    val status: String,
    val jobId: String? = null,
    val filename: String? = null,
    val mime: String? = null,
    val estimate: Double? = null,
    val cost: Double? = null,
    val priceSource: String = "",
    val estimateCurrency: String = "USD",
    val note: String = "",
) {
    /**
     * True only for videos with a job id whose status may still produce a result;
     * CreationStore.delete refuses these.
     */
    val recoverable get() = kind == MediaKind.VIDEO && jobId != null && status in setOf("pending", "in_progress", "completed")
}
