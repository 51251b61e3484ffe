/*
 * Holds the observable state of the creation studio and coordinates saved settings, subject
 * photos, the provider catalog, price estimates, generation and recovery of video jobs.
 * Construction loads the gallery, the subjects, the last selected subject and the cached catalog,
 * then starts a catalog refresh loop. The flags busy, importing and syncing act as guards, so
 * overlapping photo imports, generations and configuration saves are refused. Getters such as
 * caps, estimate, priceSource and problem are recomputed from config, draft, photo and the catalog
 * each time they are read. generate and refreshCatalog work on a copy of config taken at call
 * time.
 */
package it.talsara.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.talsara.core.Catalog
import it.talsara.core.MediaApi
import it.talsara.core.ProviderConfig
import it.talsara.shared.MediaKind
import it.talsara.shared.ModelCapabilities
import it.talsara.shared.StarterCatalog
import it.talsara.shared.StudioDraft
import it.talsara.shared.VisualStyle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class StudioViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SettingsStore(application)
    val store = CreationStore(application)
    val subjectStore = SubjectStore(application)
    internal val api = MediaApi()
    /**
     * Loaded synchronously at construction; only saveConfig replaces it.
     */
    var config by mutableStateOf(settings.load()); private set
    /**
     * Starts from the saved image draft, so the studio always opens in image mode.
     */
    var draft by mutableStateOf(settings.draft(MediaKind.IMAGE)); private set
    var photo: ByteArray? by mutableStateOf(null); private set
    var subjects: List<Subject> by mutableStateOf(emptyList()); private set
    var selectedSubjectId: String? by mutableStateOf(null); private set
    var creations: List<Creation> by mutableStateOf(emptyList()); private set
    /**
     * The setter is internal so the generation and recovery code in this module can clear it.
     */
    var busy by mutableStateOf(false); internal set
    var importing by mutableStateOf(false); private set
    var syncing by mutableStateOf(false); private set
    var progress by mutableStateOf(""); internal set
    var notice by mutableStateOf<String?>(null)
    var catalogNotice by mutableStateOf("Listino salvato · 22/09/2026"); private set
    /**
     * Zero means no timestamped catalog is loaded; priceSource then falls back to the capability's
     * own source.
     */
    var catalogTime by mutableLongStateOf(0); private set
    var videoModels by mutableStateOf<List<ModelCapabilities>>(emptyList()); private set
    var imageCaps by mutableStateOf<ModelCapabilities?>(null); private set
    /**
     * Bumped after prices are saved so the manualRate getter is recomputed.
     */
    var priceRevision by mutableIntStateOf(0); private set
    init {
        // Interrupted jobs are recovered before the list is loaded, so the gallery shows their
        // updated state; on failure creations stays empty.
        runCatching { store.recoverInterrupted(); creations = store.load() }.onFailure { error -> notice = "Impossibile leggere la galleria: ${error.message}" }
        runCatching {
            subjects = subjectStore.load()
            // The selection is restored only if the cached id still matches a loaded subject;
            // selectSubject then loads its bytes asynchronously.
            settings.cache("selected_subject")?.let { id -> subjects.find { it.id == id }?.let(::selectSubject) }
        }.onFailure { error -> notice = "Impossibile leggere i soggetti: ${error.message}" }
        loadCatalog()
        // Refresh the provider catalog every five minutes while the model is alive.
        viewModelScope.launch { while (isActive) { refreshCatalog(); delay(5 * 60_000L) } }
    }
    val selectedSubject get() = subjects.find { it.id == selectedSubjectId }
    /**
     * For video, this is null when the configured model is absent from videoModels, which also
     * leaves estimate null unless a manual rate exists.
     */
    val caps get() = if (draft.kind == MediaKind.IMAGE) imageCaps else videoModels.find { it.id == config.videoModel }
    // priceRevision is read so the rate is re-evaluated after prices are saved.
    val manualRate get() = priceRevision.let { settings.manualPrice(config, draft.kind, draft.resolution) }
    /**
     * True only for images using this fixed model id when no manual rate has been entered.
     */
    private val verifiedMuse get() = draft.kind == MediaKind.IMAGE && config.imageModel == "meta/muse-image" && manualRate == null
    /**
     * A manual rate comes first and is multiplied by seconds for video, e.g. 0.05 × 8 s = 0.40.
     * Otherwise the fixed 0.01 applies in the verified case, and then the catalog estimate.
     */
    val estimate get() = manualRate?.times(if (draft.kind == MediaKind.VIDEO) draft.seconds else 1) ?: if (verifiedMuse) 0.01 else caps?.estimate(draft, photo != null)
    /**
     * Manual video rates are always quoted in USD; only manual image rates use the configured
     * currency.
     */
    val estimateCurrency get() = if (verifiedMuse) "EUR" else if (manualRate != null && draft.kind == MediaKind.IMAGE) settings.imageCurrency(config) else "USD"
    val photoCurrency get() = settings.imageCurrency(config)
    /**
     * Follows the same order as estimate, adding the catalog refresh time when one is known.
     */
    val priceSource get() = if (manualRate != null) "Tariffa manuale · $estimateCurrency" else if (verifiedMuse) "Muse Image · tariffa verificata dall’utente · EUR" else if (catalogTime > 0) "Catalogo provider · ${SimpleDateFormat("dd/MM HH:mm", Locale.ITALY).format(Date(catalogTime))}" else caps?.source ?: "Tariffa non disponibile"
    /**
     * Returns the first blocking message, or null when generation may start.
     */
    val problem get() = if (config.apiKey.isBlank()) "Configura la tua API key in Provider per iniziare." else if (importing) "Attendi il caricamento della foto." else draft.problem(photo != null, caps)

    /**
     * Resets to the starter defaults for the provider, then overlays the cache stored under origin
     * and image model. Cache errors are swallowed, so the defaults remain.
     */
    private fun loadCatalog() {
        catalogTime = 0; catalogNotice = if (config.isOpenRouter) "Listino salvato · 22/09/2026" else "Aggiorna il catalogo del provider"
        videoModels = if (config.isOpenRouter) listOf(StarterCatalog.wan, StarterCatalog.grok) else emptyList()
        imageCaps = if (config.isOpenRouter && config.imageModel == StarterCatalog.muse.id) StarterCatalog.muse else null
        runCatching { settings.cache("catalog|${config.origin}|${config.imageModel}")?.let { cache -> val data = JSONObject(cache); videoModels = Catalog.videos(data.getString("videos")); imageCaps = Catalog.image(data.getString("images"), config.imageModel, data.optString("endpoints")); catalogTime = data.getLong("time"); catalogNotice = "Catalogo salvato · aggiorna per verificare i prezzi" } }
    }
    /**
     * Trims the duration to what the configured video model allows and persists the draft.
     */
    fun update(d: StudioDraft) { draft = d.fitDuration(videoModels.find { it.id == config.videoModel }); settings.draft(draft) }
    /**
     * Keeps the current draft when the kind is unchanged; otherwise it reloads the saved draft for
     * that kind. The style is then applied and the settings are snapped to the model.
     */
    fun mode(kind: MediaKind, style: VisualStyle? = null) { update((if (draft.kind == kind) draft else settings.draft(kind)).let { state -> style?.let { state.copy(style = it) } ?: state }); normalize() }
    private fun normalize() {
        // Only video drafts with known capabilities are adjusted.
        if (draft.kind != MediaKind.VIDEO) return
        val capability = caps ?: return
        // Unsupported values fall back to the first supported one, e.g. "1080p" with resolutions
        // [480p, 720p] becomes "480p". An empty list gives an empty value. Audio is dropped when
        // the model lacks it.
        update(draft.copy(resolution = draft.resolution.takeIf(capability.resolutions::contains) ?: capability.resolutions.firstOrNull().orEmpty(), aspectRatio = draft.aspectRatio.takeIf(capability.ratios::contains) ?: capability.ratios.firstOrNull().orEmpty(), audio = draft.audio && capability.supportsAudio))
    }
    /**
     * A refused import still discards the camera file. On success the photo is stored as a new
     * subject, the subject list is reloaded and that subject is selected. The finally block always
     * discards the camera file and clears importing.
     */
    fun setPhoto(uri: Uri, cameraFilename: String? = null) { if (importing || busy) { cameraFilename?.let { MediaFiles.discardCameraPhoto(getApplication(), it) }; return }; importing = true; viewModelScope.launch { try { val (image, subject) = withContext(Dispatchers.IO) { val bytes = MediaFiles.readPhoto(getApplication(), uri); bytes to subjectStore.add(bytes) }; subjects = withContext(Dispatchers.IO) { subjectStore.load() }; photo = image; selectedSubjectId = subject.id; settings.cache("selected_subject", subject.id); notice = "${subject.name} salvato sul telefono e pronto da usare." } catch (error: Exception) { notice = error.message ?: "Foto non leggibile." } finally { cameraFilename?.let { MediaFiles.discardCameraPhoto(getApplication(), it) }; importing = false } } }
    /**
     * importing doubles as the lock while the subject's bytes load.
     */
    fun selectSubject(subject: Subject) { if (busy || importing) return; importing = true; viewModelScope.launch { try { photo = SubjectBytesLoader(this@StudioViewModel, subject)(); selectedSubjectId = subject.id; settings.cache("selected_subject", subject.id) } catch (error: Exception) { notice = "Foto soggetto non disponibile: ${error.message}" } finally { importing = false } } }
    /**
     * Caching an empty id clears the persisted selection.
     */
    fun removePhoto() { if (busy || importing) return; photo = null; selectedSubjectId = null; settings.cache("selected_subject", "") }
    fun renameSubject(subject: Subject, name: String) { viewModelScope.launch { try { withContext(Dispatchers.IO) { subjectStore.rename(subject, name) }; subjects = withContext(Dispatchers.IO) { subjectStore.load() } } catch (error: Exception) { notice = error.message ?: "Impossibile rinominare." } } }
    /**
     * When the deleted subject is the selected one, its photo and selection are cleared as well.
     */
    fun deleteSubject(subject: Subject) { if (busy || importing) return; viewModelScope.launch { try { withContext(Dispatchers.IO) { subjectStore.delete(subject) }; subjects = withContext(Dispatchers.IO) { subjectStore.load() }; if (selectedSubjectId == subject.id) removePhoto() } catch (error: Exception) { notice = error.message ?: "Impossibile eliminare il soggetto." } } }
    /**
     * Refused while a generation or catalog sync runs, since those work on the earlier config.
     */
    fun saveConfig(next: ProviderConfig, photoRate: String, rates: Map<String, String>, imageCurrency: String) { if (busy || syncing) { notice = "Attendi il completamento dell'operazione in corso."; return }; runCatching {
        // Every rate is parsed before anything is saved, so one invalid rate leaves all settings
        // untouched.
        next.validate(false); val image = parseRate(photoRate); val manual = rates.mapValues { (_, value) -> parseRate(value) }; settings.save(next); settings.manualPrice(next, MediaKind.IMAGE, "", image); settings.imageCurrency(next, imageCurrency)
        manual.forEach { (model, amount) -> settings.manualPrice(next, MediaKind.VIDEO, model, amount) }
        // The catalog is reloaded for the possibly new origin and image model, then refreshed from
        // the network.
        config = next; priceRevision++; loadCatalog(); normalize(); notice = "Provider salvato."; refreshCatalog()
    }.onFailure { notice = it.message ?: "Impossibile salvare." } }
    /**
     * Blank input clears the rate. A comma is read as a decimal point ("0,25" → 0.25). Negative,
     * NaN or infinite values make check throw, and saveConfig shows that message.
     */
    private fun parseRate(value: String): Double? { if (value.isBlank()) return null; val number = value.trim().replace(',', '.').toDoubleOrNull(); check(number != null && number.isFinite() && number >= 0) { "Le tariffe devono essere numeri positivi o zero." }; return number }
    /**
     * Returns an empty string when no manual rate is stored, so the form shows an empty field.
     */
    fun storedRate(kind: MediaKind, resolution: String) = settings.manualPrice(config, kind, resolution)?.toString().orEmpty()
    /**
     * An empty video catalog is treated as a failure, so the previous models and notice stay.
     */
    fun refreshCatalog() { if (syncing) return; val provider = config; syncing = true; viewModelScope.launch { try { val videoRaw = api.videoCatalog(provider); val videos = Catalog.videos(videoRaw); require(videos.isNotEmpty()) { "Catalogo video vuoto." }; videoModels = videos
    // The image catalog and endpoints are optional: their failures yield null. Cancellation is
    // rethrown so a cancelled scope is not reported as an error.
    val images = try { api.imageCatalog(provider) } catch (error: CancellationException) { throw error } catch (error: Exception) { null }; val endpoints = if (images != null) { try { api.imageEndpoints(provider) } catch (error: CancellationException) { throw error } catch (error: Exception) { null } } else null; imageCaps = images?.let { Catalog.image(it, provider.imageModel, endpoints) }; catalogTime = System.currentTimeMillis(); catalogNotice = if (imageCaps == null) "Video aggiornati · catalogo foto non disponibile" else "Catalogo aggiornato"
    // The cache is written only when an image catalog arrived, under the same key loadCatalog
    // reads.
    if (images != null) settings.cache("catalog|${provider.origin}|${provider.imageModel}", JSONObject().put("videos", videoRaw).put("images", images).put("endpoints", endpoints).put("time", catalogTime).toString()); normalize() } catch (error: CancellationException) { throw error } catch (error: Exception) { catalogNotice = "Aggiornamento non riuscito · uso l'ultimo catalogo disponibile" } finally { syncing = false } } }
    fun generate() { if (busy || importing) return; problem?.let { notice = it; return }
        // Snapshots the inputs and the quoted price, so edits made during the job cannot change
        // them.
        val provider = config; val current = draft; val selectedPhoto = photo; val capability = caps; val quoted = estimate; val source = priceSource; val quotedCurrency = estimateCurrency
        // busy is set here and is not cleared in this method.
        busy = true; viewModelScope.launch { StudioViewModelGenerate(provider, this@StudioViewModel, current, selectedPhoto, capability, quoted, source, quotedCurrency)() }
    }
    /**
     * Recovery needs the provider origin that created the job and a key. The finally block always
     * clears busy and progress and reloads the gallery.
     */
    fun resume(c: Creation) { if (busy || !c.recoverable) return; if (config.origin != c.origin) { notice = "Per recuperare questo lavoro configura il provider originale: ${c.origin}"; return }; if (config.apiKey.isBlank()) { notice = "Inserisci la chiave del provider originale."; return }; busy = true; viewModelScope.launch { try { recoverJob(config, c) } catch (error: CancellationException) { throw error } catch (error: Exception) { notice = error.message ?: "Recupero non riuscito." } finally { busy = false; progress = ""; reload() } } }
    internal suspend fun recoverJob(provider: ProviderConfig, initial: Creation) {
        // Each non-terminal round waits 30 s before polling, so recovery gives up after about 20
        // minutes (40 × 30 s).
        var current = initial; repeat(40) {
            // Downloads to a temporary file first, so the gallery never points at a partial video.
            if (current.status == "completed") { progress = "Download del video…"; val temporary = store.file("${current.id}.download"); api.download(provider, current.jobId!!, temporary)
                withContext(Dispatchers.IO) { val final = store.file("${current.id}.mp4"); check(temporary.renameTo(final)) { "Impossibile salvare il video." }; store.upsert(current.copy(status = "saved", filename = final.name, mime = "video/mp4")) }
                notice = "Video pronto! Apri la raccolta e condividilo."; return }
            if (current.status in setOf("failed", "cancelled", "expired")) { notice = "Il provider ha terminato il lavoro con stato: ${current.status}. Controlla la sua console per i dettagli e l'addebito."; return }
            progress = if (current.status == "pending") "Video in coda · puoi tornare alla dashboard" else "Animazione in corso · il lavoro è salvato"; delay(30_000)
            // Keeps the earlier cost when the provider reports none, and persists each status so
            // the gallery can show it.
            val remote = api.poll(provider, current.jobId!!); current = current.copy(status = remote.status, cost = remote.cost ?: current.cost); withContext(Dispatchers.IO) { store.upsert(current) }; reload()
        }
        // Reached only after 40 polls without a terminal status; the job stays resumable from the
        // gallery.
        notice = "Il provider sta ancora lavorando. Riprendi il recupero dalla raccolta."
    }
    fun delete(c: Creation) { if (busy) return; viewModelScope.launch { runCatching { withContext(Dispatchers.IO) { store.delete(c) }; reload() }.onFailure { notice = it.message } } }
    /**
     * For images, the saved file is imported again through setPhoto, which also stores it as a new
     * subject.
     */
    fun remix(c: Creation) { update(c.draft); c.filename?.let { if (c.kind == MediaKind.IMAGE) setPhoto(Uri.fromFile(store.file(it))) } }
    internal suspend fun reload() { creations = withContext(Dispatchers.IO) { store.load() } }
}
