/*
 * Holds a provider's endpoint, API key and model identifiers. validate checks them before use, and
 * toString leaves the key out.
 */
package it.talsara.core

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

data class ProviderConfig(
    val baseUrl: String = "https://eu.openrouter.ai/api/v1",
    val apiKey: String = "",
    val imageModel: String = "meta/muse-image",
    val videoModel: String = "alibaba/wan-3.0",
) {
    val origin: String
        get() = baseUrl.trim().trimEnd('/')

    /**
     * False when origin does not parse, because the host is then null.
     */
    val isOpenRouter: Boolean
        get() = origin.toHttpUrlOrNull()?.host in setOf("openrouter.ai", "eu.openrouter.ai")

    fun validate(requireKey: Boolean = true) {
        val url = origin.toHttpUrlOrNull()
        // Fails unless origin parses as HTTPS with no username, password, query or fragment.
        require(url?.isHttps == true && url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null) {
            "Inserisci un URL API HTTPS senza credenziali, query o frammenti."
        }
        require(!requireKey || apiKey.isNotBlank()) {
            "Aggiungi la tua API key in Provider."
        }
        require(apiKey.none(Char::isISOControl)) { "API key non valida." }
        require(
            listOf(imageModel, videoModel).all {
                // Each model id must be 1 to 160 allowed characters and contain no "..".
                Regex("[A-Za-z0-9_.:/-]{1,160}").matches(it) && ".." !in it
            },
        ) { "Identificativo modello non valido." }
    }

    override fun toString(): String = "ProviderConfig(origin=$origin, apiKey=[REDACTED])"
}
