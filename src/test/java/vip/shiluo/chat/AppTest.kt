package vip.shiluo.chat

import android.content.Context
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun uncaughtExceptionLeavesItsTraceUnderLastError() {
        val app = RuntimeEnvironment.getApplication()
        thread { throw IllegalStateException("x".repeat(5000)) }.join()
        val saved = app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("last_error", null)!!
        assertTrue(saved.startsWith("java.lang.IllegalStateException: xxx"))
        assertEquals(4000, saved.length)
    }
}
