/*
 * Starts a generation by handing the provider config, draft, optional quote, source and currency
 * to the store, and returns its Creation.
 */
package it.talsara.app

import it.talsara.core.ProviderConfig
import it.talsara.shared.StudioDraft

internal suspend fun StudioViewModel.startGeneration(
    requestConfig: ProviderConfig,
    requestDraft: StudioDraft,
    quote: Double?,
    source: String,
    currency: String,
): Creation = store.start(requestConfig, requestDraft, quote, source, currency)
