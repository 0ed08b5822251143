package vip.shiluo.chat

import android.net.Uri
import android.provider.MediaStore
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GallerySaverTest {

    private val act = launch().get()
    private val bridge = act.bridge()
    private val resolver = shadowOf(act.contentResolver)

    /** Serves each path's own bytes, as image/png for .png, as video/mp4 otherwise; 404 for /gone. */
    private val files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = path.toByteArray()
            ex.responseHeaders.set("Content-Type", if (path.endsWith(".png")) "image/png" else "video/mp4")
            ex.sendResponseHeaders(if (path == "/gone") 404 else 200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${files.address.port}"

    @After
    fun stop() = files.stop(0)

    private fun toastAfter(save: () -> Unit): String? {
        ShadowToast.reset()
        save()
        waitFor { lastToast() != null }
        return lastToast()
    }

    /** Runs [save] and returns the bytes written to the gallery entry that it inserted into [collection]. */
    private fun stored(collection: Uri, save: () -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        // Robolectric numbers the inserts of a test from 1.
        resolver.registerOutputStream(Uri.withAppendedPath(collection, "${resolver.insertStatements.size + 1}"), out)
        assertEquals(act.getString(R.string.save_ok), toastAfter(save))
        assertEquals(collection, resolver.insertStatements.last().uri)
        return out.toByteArray()
    }

    private fun lastValue(key: String) = resolver.insertStatements.last().contentValues.getAsString(key)

    @Test
    fun eachKindIsStoredInTheGallery() {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        assertArrayEquals(byteArrayOf(1, 2, 3), stored(images) { bridge.saveBase64Image("data:image/webp;base64,AQID") })
        assertEquals("image/webp", lastValue(MediaStore.MediaColumns.MIME_TYPE))

        assertArrayEquals("/a/cat.png".toByteArray(), stored(images) { bridge.downloadAndSaveImageToGallery("$base/a/cat.png?s=1") })
        assertEquals("cat.png", lastValue(MediaStore.MediaColumns.DISPLAY_NAME))

        val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        assertArrayEquals("/v/clip".toByteArray(), stored(videos) { bridge.saveVideo("$base/v/clip") })
        assertEquals("video/mp4", lastValue(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Movies", lastValue(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun badInputsEndInSaveFail() {
        val fail = act.getString(R.string.save_fail)
        assertEquals(fail, toastAfter { bridge.saveBase64Image(null) })
        assertEquals(fail, toastAfter { bridge.saveBase64Image("data:image/png;base64,@@@") })
        assertEquals(fail, toastAfter { bridge.downloadAndSaveImageToGallery(" ") })
        assertEquals(fail, toastAfter { bridge.saveVideo("ftp://127.0.0.1/v.mp4") })
        assertEquals(fail, toastAfter { bridge.saveVideo("$base/gone") })
    }
}
