/*
 * Checks under Robolectric how the TV app's background pieces follow its settings. Launching
 * MainActivity and changing settings through TvDisplayViewModel.updateSettings starts or stops the
 * keep-alive service and re-registers the NSD advertisement. The boot receiver reads what
 * SettingsStore saved to decide whether to open the display. withViewModel hands the activity's
 * view model to a block and then closes the scenario, which the NSD test relies on to see the
 * advertisement withdrawn.
 */
package com.belnenia.tv

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnenia.shared.MosqueSettings
import com.belnenia.shared.ProtocolConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
class TvServicesTest {
    @get:Rule val freshFactory = FreshViewModelFactory()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun withViewModel(block: (TvDisplayViewModel) -> Unit) {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { block(ViewModelProvider(it)[TvDisplayViewModel::class.java]) }
        }
    }

    /**
     * Robolectric's shadow Application queues the services started and stopped. The first start is
     * the one made at launch with the default autoStartOnBoot = true, and the stop comes from
     * turning that setting off.
     */
    @Test fun keepAliveServiceFollowsAutoStartOnBoot() {
        withViewModel { vm ->
            assertEquals(AutoStartKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            vm.updateSettings(vm.uiState.value.settings.copy(autoStartOnBoot = false))
            assertEquals(AutoStartKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }
        // startCommand calls onStartCommand directly, so the foreground-notification check does
        // not depend on the activity above.
        val service = Robolectric.buildService(AutoStartKeepAliveService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test fun bootReceiverStartsTheDisplayOnlyWhenAutoStartIsOn() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // With auto-start off, the receiver must not queue any activity at all.
        SettingsStore(app).save(MosqueSettings(autoStartOnBoot = false))
        BootCompletedReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedActivity)

        SettingsStore(app).save(MosqueSettings(autoStartOnBoot = true))
        BootCompletedReceiver().onReceive(app, boot)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // Masking with FLAG_ACTIVITY_NEW_TASK checks that one bit whatever other flags are set; a
        // start from a receiver's context, which has no task, needs it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(AutoStartKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun tvAdvertisesItselfOverNsdUnderTheMosqueName() {
        // registered() looks up a listener by an NsdServiceInfo built like the app's: the prefix
        // plus the mosque name, with the fixed type. It gives null when no registration matches.
        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        fun registered(mosque: String) = nsd.getRegistrationListener(NsdServiceInfo().apply {
            serviceName = ProtocolConstants.NSD_SERVICE_NAME_PREFIX + mosque
            serviceType = ProtocolConstants.NSD_SERVICE_TYPE
        })?.let { nsd.getRegisteredServiceInfo(it) }

        withViewModel { vm ->
            val info = registered("Masjid Al-Ikhlas")!!
            assertEquals("JasmaTV-Masjid Al-Ikhlas", info.serviceName)
            // The advertised port is 8765, the one the HTTP API listens on.
            assertEquals(8765, info.port)
            // Renaming the mosque must drop the old registration and add the new one, not leave
            // both.
            vm.updateSettings(vm.uiState.value.settings.copy(mosqueName = "Masjid Agung"))
            assertNull(registered("Masjid Al-Ikhlas"))
            assertNotNull(registered("Masjid Agung"))
        }
        // Closing the scenario destroys the activity, and with it the advertisement must go.
        assertNull(registered("Masjid Agung"))
    }
}
