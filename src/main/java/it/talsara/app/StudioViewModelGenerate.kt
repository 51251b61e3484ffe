/*
 * Runs a single image or video generation for StudioViewModel and reports its outcome through the
 * view model's progress, notice and busy fields. A checkpoint creation is stored first. An image
 * is then rendered, saved, and for a transparent scene cut out and saved again. A video is
 * submitted, its job is persisted, and it is passed to recoverJob. Any failure other than
 * cancellation becomes the notice, and the finally block always clears busy and progress and
 * reloads.
 */
package it.talsara.app

import it.talsara.core.ProviderConfig
import it.talsara.shared.MediaKind
import it.talsara.shared.ModelCapabilities
import it.talsara.shared.Scene
import it.talsara.shared.StudioDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one generation: checkpoint, then render an image or submit a video job, marking the
 * checkpoint failed when the provider never took it.
 */
internal class StudioViewModelGenerate(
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
            // Declared outside the try so the catch can see how far the run got; null means no
            // checkpoint was stored, so nothing is marked failed.
            var creation: Creation? = null
            try {
                // Validation runs before the checkpoint, so a bad config leaves creation null and
                // only produces a notice.
                requestConfig.validate()
                creation = withContext(Dispatchers.IO) {
                    viewModel.startGeneration(requestConfig, requestDraft, quote, source, currency)
                }
                viewModel.reload()
                viewModel.progress = if (requestDraft.kind == MediaKind.IMAGE) "La tua foto sta prendendo forma…" else "Invio del mini video…"
                if (requestDraft.kind == MediaKind.IMAGE) {
                    val image = viewModel.api.image(requestConfig, requestDraft, requestPhoto, requestCaps)
                    creation = withContext(Dispatchers.IO) {
                        viewModel.saveWithTransparencyNote(creation!!, requestDraft, image)
                    }
                    if (requestDraft.scene == Scene.TRANSPARENT) {
                        viewModel.progress = "Preparo il PNG trasparente…"
                        // The pre-cutout creation is kept because creation is reassigned below;
                        // both the file deletion and the fallback note use it.
                        val original = creation!!
                        try {
                            val transparent = withContext(Dispatchers.Default) { convertToTransparent(image) }
                            creation = withContext(Dispatchers.IO) { viewModel.saveOriginalImage(original, transparent) }
                            // The old file is removed only when the transparent save wrote under a
                            // different filename.
                            if (original.filename != creation!!.filename) withContext(Dispatchers.IO) { viewModel.deleteOriginalFile(original) }
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation propagates instead of being caught below
                            // and turned into a notice.
                            throw e
                        } catch (e: Exception) {
                            // The cutout failed: keep the original image and explain why in its note.
                            creation = original.copy(note = "Sfondo trasparente non riuscito: originale conservato. Nessuna seconda generazione addebitata.")
                            withContext(Dispatchers.IO) { viewModel.upsertCreation(creation!!) }
                        }
                    }
                    // A non-blank note from the save or the cutout fallback replaces the default
                    // message.
                    viewModel.notice = creation!!.note.ifBlank { "Foto pronta! La trovi nella tua raccolta." }
                } else {
                    // A null photo or caps throws here while the creation still has no job id, so
                    // the catch marks it failed.
                    val job = viewModel.api.submit(requestConfig, requestDraft, requestPhoto!!, requestCaps!!)
                    // Once the job id is attached, a later failure leaves the creation recoverable
                    // instead of marking it failed.
                    creation = creation!!.copy(status = job.status, jobId = job.id, cost = job.cost)
                    withContext(Dispatchers.IO) { viewModel.upsertCreationResult(creation!!) }
                    viewModel.reload()
                    viewModel.recoverJob(requestConfig, creation!!)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val element = creation
                // Only a creation still "submitting" with no job id failed before the provider
                // accepted it, so only then is it marked failed; once a job is attached it stays
                // recoverable.
                if (element != null && element.jobId == null && element.status == "submitting") withContext(Dispatchers.IO) { viewModel.markFailed(element, e) }
                viewModel.notice = e.message ?: "Operazione non riuscita."
            } finally {
                // Runs on success, failure and cancellation alike, so the view model is never left
                // busy.
                viewModel.busy = false
                viewModel.progress = ""
                viewModel.reload()
            }
    }

}
