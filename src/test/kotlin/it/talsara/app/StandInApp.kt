package it.talsara.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import it.talsara.core.ProviderConfig
import it.talsara.stubs.ProviderStandIn
import org.junit.rules.ExternalResource

/** Starts the provider stand-in and points the app's settings at it before the activity starts. */
class StandInApp(
    private val withKey: Boolean = true,
    private val imageModel: String = "standin/picture",
    private val videoModel: String = "standin/motion",
) : ExternalResource() {
    val standIn = ProviderStandIn()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        standIn.start()
        SettingsStore(app).save(ProviderConfig(standIn.url, if (withKey) standIn.key else "", imageModel, videoModel))
    }

    override fun after() = standIn.shutdown()
}
