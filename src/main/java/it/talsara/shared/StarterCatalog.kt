/*
 * Provides three ready-made model entries with fixed prices that can be passed straight to
 * ModelCapabilities.estimate.
 */
package it.talsara.shared

object StarterCatalog {
    /**
     * Priced for video only: imageRate is null, so non-video drafts estimate to null, while 720p
     * for 5 s gives 0.10 × 5 = 0.5.
     */
    val wan = ModelCapabilities(
        id = "alibaba/wan-3.0",
        title = "Alibaba Wan 3.0",
        resolutions = listOf("480p", "720p", "1080p"),
        durations = (2..30).toList(),
        ratios = listOf("9:16", "1:1", "16:9", "3:4", "4:3"),
        supportsAudio = true,
        videoRates = mapOf("480p" to 0.05, "720p" to 0.10, "1080p" to 0.20),
        source = "Listino OpenRouter · 22/09/2026",
    )

    val grok = ModelCapabilities(
        id = "x-ai/grok-imagine-video",
        title = "Grok Imagine Video",
        resolutions = listOf("480p", "720p"),
        durations = (1..15).toList(),
        ratios = listOf("9:16", "1:1", "16:9", "3:4", "4:3", "3:2", "2:3"),
        videoRates = mapOf("480p" to 0.05, "720p" to 0.07),
        inputImageRate = 0.002,
        source = "Listino OpenRouter · 22/09/2026",
    )

    /**
     * Every option and rate is left at its default, so estimate returns null for any draft.
     */
    val muse = ModelCapabilities(
        id = "meta/muse-image",
        title = "Muse Image",
        source = "Tariffa non pubblicata dal provider",
    )
}
