package it.talsara.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import it.talsara.core.ImageResult
import it.talsara.core.ProviderConfig
import it.talsara.shared.MediaKind
import it.talsara.shared.ModelCapabilities
import it.talsara.shared.Scene
import it.talsara.shared.StudioDraft
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

/**
 * Runs one generation: checkpoint and reserve budget, then render an image or submit a video job,
 * recovering the checkpoint on failure.
 */
private class StudioViewModelGenerate(
    private val requestConfig: ProviderConfig,
    private val viewModel: StudioViewModel,
    private val requestDraft: StudioDraft,
    private val requestPhoto: ByteArray?,
    private val requestCaps: ModelCapabilities?,
    private val quote: Double?,
    private val source: String,
    private val currency: String,
) {
    suspend operator fun invoke() {
            var creation: Creation? = null
            try {
                requestConfig.validate()
                creation = withContext(Dispatchers.IO) {
                    startCreation(viewModel, requestConfig, requestDraft, quote, source, currency)
                }
                // Reloading here shows the checkpoint before the network call starts.
                viewModel.reload()
                viewModel.setProgress(if (requestDraft.kind == MediaKind.IMAGE) "La tua foto sta prendendo forma…" else "Invio del mini video…")
                if (requestDraft.kind == MediaKind.IMAGE) {
                    val image = viewModel.api.image(requestConfig, requestDraft, requestPhoto, requestCaps)
                    creation = withContext(Dispatchers.IO) {
                        renderImage(viewModel, creation!!, requestDraft, image)
                    }
                    if (requestDraft.scene == Scene.TRANSPARENT) {
                        viewModel.setProgress("Preparo il PNG trasparente…")
                        // The first saved image is kept so the catch below can fall back to it.
                        val original = creation!!
                        try {
                            val transparent = withContext(Dispatchers.Default) { makeTransparent(image) }
                            creation = withContext(Dispatchers.IO) { saveTransparent(original, transparent) }
                            // The old file is deleted only when the transparent save changed the
                            // filename.
                            if (original.filename != creation!!.filename) withContext(Dispatchers.IO) { replaceFilename(original, viewModel) }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // The cutout failed: keep the original image and explain why in its note.
                            creation = original.copy(note = "Sfondo trasparente non riuscito: originale conservato. Nessuna seconda generazione addebitata.")
                            withContext(Dispatchers.IO) { viewModel.database.creationDao().upsert(creation!!) }
                        }
                    }
                    // A blank note falls back to the default ready message.
                    viewModel.setNotice(creation.note.ifBlank { "Foto pronta! La trovi nella tua raccolta." })
                } else {
                    val job = viewModel.api.submit(requestConfig, requestDraft, requestPhoto!!, requestCaps!!)
                    creation = creation!!.copy(status = job.status, jobId = job.id, cost = job.cost)
                    withContext(Dispatchers.IO) { attachJob(viewModel, creation!!) }
                    viewModel.reload()
                    viewModel.recoverJob(requestConfig, creation!!)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val element = creation
                // Only a creation still "submitting" with no job id failed before the provider
                // accepted it, so only then are its reservation or status settled; once a job is
                // attached the reservation is kept.
                if (element != null && element.jobId == null && element.status == "submitting") withContext(Dispatchers.IO) { recoverSubmitting(viewModel, element, e) }
                viewModel.setNotice(e.message ?: "Operazione non riuscita.")
            } finally {
                viewModel.setBusy(false)
                viewModel.setProgress("")
                viewModel.reload()
            }
    }

    private fun startCreation(
        viewModel: StudioViewModel,
        config: ProviderConfig,
        draft: StudioDraft,
        quote: Double?,
        provider: String,
        modelId: String,
    ): Creation {
        // Budget and pricing steps run before the checkpoint is written, so an exception here
        // leaves no creation row behind.
        if (config.pricingApproved(quote, provider, modelId)) recordPriceVersion(config, quote, provider, modelId, true)
        if (draft.kind == MediaKind.IMAGE) config.budgets.ensureImage() else config.budgets.ensureVideo(quote)
        val draftJson = talsaRaJson.encodeToString(SavedDraft.serializer(), SavedDraft(draft.kind.name, draft.scene?.name, draft.prompt, draft.duration, draft.motion.name, draft.variations.name, draft.guardrails, draft.audio.name))
        val id = uuid()
        val filename = draft.kind.filename(id)
        val caption = draft.caption(id)
        // A transparent scene stores its reservation under the image path, even for video drafts.
        val draftUri = if (draft.kind == MediaKind.IMAGE || draft.scene == Scene.TRANSPARENT) "$id/image" else "$id/video/0.mp4"
        val checkpoint = Creation(
            id = id,
            kindName = draft.kind.name,
            sceneName = draft.scene?.name,
            variationName = draft.variations.name,
            filename = filename,
            caption = caption,
            modelId = modelId,
            modelVariant = draft.modelVariant.name,
            providerId = provider,
            draftJson = draftJson,
            status = "submitting",
        )
        // The "submitting" checkpoint is stored before any reservation, so a failure after this
        // point still finds a row to recover.
        viewModel.database.creationDao().upsert(checkpoint)
        // One reservation is made per variation, each keyed by creation id and index.
        repeat(draft.variationCount(draft.kind)) { index -> viewModel.budgets().reserve(quote, checkpoint.id, index, checkpoint.filename, draftUri) }
        return checkpoint
    }

    private fun renderImage(viewModel: StudioViewModel, creation: Creation, draft: StudioDraft, image: ImageResult): Creation {
        val metadata = metadata(creation.id, draft.prompt, modelId = image.model, filename = creation.filename, cost = 0.0, caption = image.caption, scene = draft.scene?.name)
        val saved = viewModel.media.saveImage(creation.id, image, metadata)
        val completed = creation.copy(status = "complete", note = image.safetyNote, cost = 0.0, mediaUri = saved.toString())
        viewModel.database.creationDao().upsert(completed)
        return completed
    }

    private fun makeTransparent(image: ImageResult): ImageResult {
        val source = BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size)
        val prepared = cutout(source, multiSubject = false)
        val output = ByteArrayOutputStream()
        // If compress returns false, check throws, and the cutout catch keeps the original image.
        check(prepared.compress(Bitmap.CompressFormat.PNG, 100, output)) { "Impossibile creare il PNG trasparente" }
        return image.copy(bytes = output.toByteArray(), mime = "image/png")
    }

    private fun saveTransparent(original: Creation, transparent: ImageResult): Creation {
        val saved = viewModel.media.saveImage(original.id, transparent, StudioViewModel.Metadata(original.id, original.caption, versionId = UUID.randomUUID().toString(), model = original.modelId, createdAt = Clock.System.now().epochSeconds, scene = Scene.TRANSPARENT.name))
        val updated = original.copy(status = "complete", filename = transparent.filename, caption = transparent.caption, mediaUri = saved.toString())
        viewModel.database.creationDao().upsert(updated)
        return updated
    }

    private fun replaceFilename(original: Creation, viewModel: StudioViewModel) {
        viewModel.media.deleteImage("${original.id}/image")
    }

    private fun attachJob(viewModel: StudioViewModel, creation: Creation) {
        viewModel.database.creationDao().upsert(creation)
        // Only the reservation at index 0 gets the job id.
        viewModel.reservation(creation.id, 0)?.let { viewModel.budgets().attachJob(it, creation.jobId!!) }
    }

    private fun recoverSubmitting(viewModel: StudioViewModel, creation: Creation, error: Exception) {
        val message = error.message.orEmpty()
        // A "data_inspection" error marks the creation as not retryable and returns before the
        // reservation is released.
        if (message.contains("data_inspection", ignoreCase = true)) {
            val failed = creation.copy(status = "cannot_retry", note = "OpenAI ha bloccato la richiesta per contenuti sensibili.")
            viewModel.database.creationDao().upsert(failed)
            return
        }
        viewModel.reservation(creation.id, 0)?.let { viewModel.budgets().releaseCertainFailure(it, message) }
    }

    private fun uuid() = UUID.randomUUID().toString()
}
