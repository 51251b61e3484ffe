/*
 * Parses JSON model catalogs into ModelCapabilities. videos maps each entry of a data array and
 * drops entries that fail to parse. image picks one entry by id and prices it from a separate
 * endpoints document. Prices become dollars when their key starts with cents_, and negative or
 * non-finite values are discarded.
 */
package it.talsara.core

import it.talsara.shared.ModelCapabilities
import org.json.JSONArray
import org.json.JSONObject

object Catalog {
    /**
     * A missing array yields an empty list rather than null.
     */
    private fun JSONArray?.strings() = this?.let { (0 until it.length()).map(it::getString) } ?: emptyList()

    /**
     * Each entry parses inside runCatching, so a bad entry (missing id, non-integer duration) is
     * dropped, but unparsable raw text or a missing data array still throws.
     */
    fun videos(raw: String) = JSONObject(raw).getJSONArray("data").let { models ->
        (0 until models.length()).mapNotNull { index ->
            runCatching {
                val item = models.getJSONObject(index)
                val resolutions = item.optJSONArray("supported_resolutions").strings()
                val durations = item.optJSONArray("supported_durations")
                    ?.let { values -> (0 until values.length()).map(values::getInt) } ?: emptyList()
                // Without pricing_skus the object is empty, so no resolution gets a rate and the
                // all-keys check passes vacuously.
                val skus = item.optJSONObject("pricing_skus") ?: JSONObject()
                val skuKeys = skus.keys().asSequence().toList()
                // Generic keys are the fallback for every resolution when no per-resolution key
                // exists.
                val durationKeys = listOf("duration_seconds", "per-video-second", "cents_per_second_output")
                // Every SKU must be a generic key or a per-resolution key of a supported resolution
                val parsedDurationPricing = skuKeys.all { key ->
                    key in durationKeys || key == "cents_per_image_input" || resolutions.any { resolution ->
                        key in listOf("duration_seconds_$resolution", "cents_per_video_output_second_$resolution", "per-video-second-$resolution")
                    }
                }
                // optDouble yields NaN for a non-numeric value. That is caught below: the price
                // falls back to 0.0 and priceComplete becomes false.
                val referencePrice = if (skus.has("cents_per_image_input")) skus.optDouble("cents_per_image_input") / 100 else 0.0
                // priceComplete needs every SKU key recognised and a finite, non-negative
                // reference price; videoRates can still omit resolutions that lack a usable price.
                ModelCapabilities(
                    id = item.getString("id"),
                    title = item.optString("name", item.getString("id")),
                    resolutions = resolutions,
                    durations = durations,
                    ratios = item.optJSONArray("supported_aspect_ratios").strings(),
                    supportsAudio = item.optBoolean("generate_audio", false),
                    videoRates = resolutions.mapNotNull { resolution ->
                        val key = listOf("duration_seconds_$resolution", "cents_per_video_output_second_$resolution", "per-video-second-$resolution")
                            .firstOrNull(skus::has) ?: listOf("duration_seconds", "per-video-second", "cents_per_second_output").firstOrNull(skus::has)
                        // The per-resolution key wins over a generic one; e.g.
                        // cents_per_video_output_second_720p = 12 gives 720p to 0.12, while
                        // per-video-second = 0.1 stays 0.1. NaN or negative drops the resolution.
                        key?.let { skus.optDouble(it).takeIf(Double::isFinite)?.takeIf { value -> value >= 0 }?.let { price -> resolution to price / if (it.startsWith("cents_")) 100.0 else 1.0 } }
                    }.toMap(),
                    inputImageRate = referencePrice.takeIf { it.isFinite() && it >= 0 } ?: 0.0,
                    priceComplete = parsedDurationPricing &&
                        referencePrice.let { it.isFinite() && it >= 0 },
                )
            }.getOrNull()
        }
    }

    /**
     * Returns null when no entry has the id; an entry without id checked before the match throws
     * instead.
     */
    fun image(raw: String, model: String, endpoints: String?): ModelCapabilities? {
        val item = JSONObject(raw).getJSONArray("data")
            .let { models -> (0 until models.length()).map(models::getJSONObject).firstOrNull { it.getString("id") == model } }
            ?: return null
        val params = item.optJSONObject("supported_parameters")
        val ratios = params?.optJSONObject("aspect_ratio")?.optJSONArray("values").strings()
        // Any malformed row, non-image unit, variant, unknown billable, or missing or repeated
        // output price makes the whole pricing null, as do zero endpoints or endpoints disagreeing
        // on the (output, references) pair.
        val endpointPricing = runCatching {
            // A null endpoints document parses as an empty object, giving no rows and so null
            // pricing.
            val env = JSONObject(endpoints ?: "{}")
            // The endpoint list is accepted at top level or under data.
            val rows = env.optJSONArray("endpoints") ?: env.optJSONObject("data")?.optJSONArray("endpoints") ?: JSONArray()
            (0 until rows.length()).map { endpoint ->
                val pricing = rows.getJSONObject(endpoint).getJSONArray("pricing")
                var output: Double? = null
                // Costs of input_image and input_reference rows are summed here.
                var references = 0.0
                for (row in 0 until pricing.length()) {
                    val price = pricing.getJSONObject(row)
                    require(price.getString("unit") == "image" && price.optString("variant").isBlank())
                    val cost = price.getDouble("cost_usd")
                    require(cost.isFinite() && cost >= 0)
                    when (price.getString("billable")) {
                        "output_image" -> {
                            require(output == null)
                            output = cost
                        }
                        "input_image", "input_reference" -> references += cost
                        else -> error("Unknown billable")
                    }
                }
                require(output != null)
                output!! to references
            }.distinct().singleOrNull()
        }.getOrNull()
        // imageRate stays null without a single agreed price, and source reports which case
        // applied.
        return ModelCapabilities(
            id = model,
            title = item.optString("name", model),
            ratios = ratios,
            imageRate = endpointPricing?.first,
            inputImageRate = endpointPricing?.second ?: 0.0,
            source = if (endpointPricing == null) "Tariffa non pubblicata o variabile" else "Catalogo provider",
            transparentBackground = params?.optJSONObject("background")?.optJSONArray("values").strings().contains("transparent"),
            pngOutput = params?.optJSONObject("output_format")?.optJSONArray("values").strings().contains("png"),
        )
    }
}
