/*
 * Holds one model's options and prices. estimate multiplies the per-second video rate for the
 * draft's resolution by its seconds, or takes the flat image rate, then adds the input-image rate
 * when a reference is given.
 */
package it.talsara.shared

data class ModelCapabilities(
    val id: String,
    val title: String,
    val resolutions: List<String> = emptyList(),
    val durations: List<Int> = emptyList(),
    val ratios: List<String> = emptyList(),
    val supportsAudio: Boolean = false,
    val videoRates: Map<String, Double> = emptyMap(),
    val imageRate: Double? = null,
    val inputImageRate: Double = 0.0,
    val priceComplete: Boolean = true,
    val source: String = "Catalogo provider",
    val transparentBackground: Boolean = false,
    val pngOutput: Boolean = false,
) {
    /**
     * Returns null when priceComplete is false or no rate matches the draft; for example 0.10 per
     * second × 5 s + 0.002 ≈ 0.502.
     */
    fun estimate(draft: StudioDraft, hasReference: Boolean): Double? {
        if (!priceComplete) return null
        val rate = if (draft.kind == MediaKind.VIDEO) {
            videoRates[draft.resolution]?.times(draft.seconds)
        } else {
            imageRate
        } ?: return null
        val input = if (hasReference) inputImageRate else 0.0
        val total = rate + input
        // Only finite, non-negative totals count as a valid estimate
        return total.takeIf { it.isFinite() && it >= 0.0 }
    }
}
