package vip.shiluo.chat

import android.app.Activity
import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureServiceTest {

    @Test
    fun consentStartsTheForegroundShareAndStopEndsIt() {
        val act = launch().get()
        val app = shadowOf(act.application)
        act.bridge().startScreenShare()
        shadowOf(act.mainLooper).idle()
        val consent = shadowOf(act).nextStartedActivityForResult.intent
        shadowOf(act).receiveResult(consent, Activity.RESULT_OK, Intent())
        app.nextStartedService // the poller, started at launch
        val start = app.nextStartedService
        assertEquals(ScreenCaptureService::class.java.name, start.component?.className)

        val svc = Robolectric.buildService(ScreenCaptureService::class.java, start).create().startCommand(0, 1).get()
        val shown = shadowOf(svc).lastForegroundNotification.extras
        assertEquals(act.getString(R.string.capture_title), shown.getString("android.title"))
        assertEquals(act.getString(R.string.capture_text), shown.getString("android.text"))
        // Robolectric's MediaProjectionManager gives no projection for the consent: the service stops itself.
        assertTrue(shadowOf(svc).isStoppedBySelf)

        act.bridge().stopScreenShare()
        assertEquals(ScreenCaptureService::class.java.name, app.nextStoppedService.component?.className)
    }
}
