/*
 * Keeps provider settings, one draft per media kind, cached strings and manual prices in one
 * private SharedPreferences file. Each family of keys has its own prefix. Writes use apply: they
 * return at once and are visible to later reads from the same preferences. Prices and the photo
 * currency are keyed by the provider origin and model, so switching either reads a separate set.
 */
package it.talsara.app

import android.content.Context
import it.talsara.core.ProviderConfig
import it.talsara.shared.MediaKind
import it.talsara.shared.StudioDraft
import org.json.JSONObject

/** Provider settings, saved drafts, cached catalogs and manual prices, kept in SharedPreferences. */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("talsara", Context.MODE_PRIVATE)

    /**
     * Each missing key falls back to the matching field of a default ProviderConfig.
     */
    fun load(): ProviderConfig {
        val defaults = ProviderConfig()
        return ProviderConfig(
            baseUrl = prefs.getString("base_url", null) ?: defaults.baseUrl,
            apiKey = prefs.getString("api_key", null) ?: defaults.apiKey,
            imageModel = prefs.getString("image_model", null) ?: defaults.imageModel,
            videoModel = prefs.getString("video_model", null) ?: defaults.videoModel,
        )
    }

    /**
     * The four fields are written in one edit, so a read after it sees them together.
     */
    fun save(config: ProviderConfig) {
        prefs.edit().putString("base_url", config.baseUrl).putString("api_key", config.apiKey)
            .putString("image_model", config.imageModel).putString("video_model", config.videoModel).apply()
    }

    /** The last draft of that kind, or a new one when none was saved or it cannot be read. */
    fun draft(kind: MediaKind): StudioDraft =
        prefs.getString("draft|${kind.name}", null)?.let { runCatching { draftFromJson(JSONObject(it)) }.getOrNull() }
            ?.takeIf { it.kind == kind } ?: StudioDraft(kind = kind)

    /**
     * Overwrites the single saved draft of that kind. Reading it back drops the draft when it
     * cannot be parsed or its kind field differs from the key.
     */
    fun draft(draft: StudioDraft) = prefs.edit().putString("draft|${draft.kind.name}", draftJson(draft).toString()).apply()

    /**
     * A stored empty string counts as absent.
     */
    fun cache(key: String): String? = prefs.getString("cache|$key", null)?.takeIf { it.isNotEmpty() }

    fun cache(key: String, value: String) = prefs.edit().putString("cache|$key", value).apply()

    /** Prices are kept per origin and model of that kind; a photo price has no resolution. */
    private fun priceKey(config: ProviderConfig, kind: MediaKind, resolution: String) =
        if (kind == MediaKind.IMAGE) "price|${config.origin}|${config.imageModel}|IMAGE"
        else "price|${config.origin}|${config.videoModel}|VIDEO|$resolution"

    /**
     * Text that does not parse as a number reads as null, the same as no price.
     */
    fun manualPrice(config: ProviderConfig, kind: MediaKind, resolution: String): Double? =
        prefs.getString(priceKey(config, kind, resolution), null)?.toDoubleOrNull()

    /**
     * A null value removes the key, so clearing a rate deletes it instead of storing an empty
     * price.
     */
    fun manualPrice(config: ProviderConfig, kind: MediaKind, resolution: String, value: Double?) {
        val key = priceKey(config, kind, resolution)
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value.toString()) }.apply()
    }

    /**
     * The currency is keyed by origin and image model only.
     */
    private fun currencyKey(config: ProviderConfig) = "currency|${config.origin}|${config.imageModel}"

    /**
     * Without a stored value the currency is USD.
     */
    fun imageCurrency(config: ProviderConfig): String = prefs.getString(currencyKey(config), null) ?: "USD"

    fun imageCurrency(config: ProviderConfig, value: String) = prefs.edit().putString(currencyKey(config), value).apply()
}
