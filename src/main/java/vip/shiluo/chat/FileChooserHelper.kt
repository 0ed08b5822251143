/*
 * Bridges a WebView file-input request to the system pickers and back. show stores the WebView
 * callback, picks an intent from the accept list and reserves camera output files as candidates.
 * The activity must then route the launcher's result to onChooserResult. That method gathers the
 * returned Uris, copies foreign ones into cache through materialize (which may convert HEIC to
 * JPEG and prunes old copies), then answers and clears the stored callback. The callback and
 * capture candidates are the state shared between the two calls.
 */
package vip.shiluo.chat

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.ValueCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/**
 * WebView <input type="file"> 文件选择：弹出系统文件选择器，并附带「拍照/录像」候选项。
 * Android 13+ 且只要图片时改用 pick-images。
 * 拿到外部 Uri 后把内容拷贝到 cache，再经本应用 FileProvider 交给 WebView。
 */
class FileChooserHelper(
    private val act: MainActivity,
    private val launcher: ActivityResultLauncher<Intent>
) {
    /**
     * Pending WebView callback; null means no request is outstanding, so a late result is ignored.
     */
    private var callback: ValueCallback<Array<Uri>>? = null
    /**
     * Files and FileProvider Uris given to the camera intents of the current request; cleared on
     * each show and after each result.
     */
    private val captureCandidates = ArrayList<Pair<File, Uri>>()

    fun show(cb: ValueCallback<Array<Uri>>, acceptTypes: List<String>, multiple: Boolean) {
        // An unanswered earlier request is resolved as cancelled before being replaced, so that
        // file input is not left waiting.
        callback?.onReceiveValue(null)
        callback = cb
        captureCandidates.clear()
        val accept = acceptTypes.joinToString(",").lowercase(Locale.ROOT)
        val wantImage = accept.isEmpty() || accept.contains("image")
        val wantVideo = accept.isEmpty() || accept.contains("video")
        // Any other entry, such as ".pdf", needs the full picker.
        val wantOther = accept.split(',').any { it.isNotBlank() && !it.contains("image") && !it.contains("video") }

        // 只要图片 → 用 pick-images（多选时最多 10 张）；失败则回退到普通 chooser
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && wantImage && !wantVideo && !wantOther) {
            val pickImages = Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                type = "image/*"
                if (multiple) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 10)
            }
            try {
                // If launching throws, control falls through to the general chooser below.
                launcher.launch(pickImages)
                return
            } catch (_: Throwable) { /* 罕见回退 */ }
        }

        // 主体：系统文件选择器
        val doc = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = when {
                wantOther || wantImage && wantVideo -> "*/*"
                wantVideo -> "video/*"
                else -> "image/*"
            }
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        }
        // 候选项：拍照/录像，输出写入 cache 下的文件
        val initials = ArrayList<Intent>()
        // Only a Uri is reserved here; the camera app writes the file if the user takes a capture.
        if (wantImage) initials += captureIntent(MediaStore.ACTION_IMAGE_CAPTURE, "jpg")
        if (wantVideo) initials += captureIntent(MediaStore.ACTION_VIDEO_CAPTURE, "mp4")
        val chooser = Intent.createChooser(doc, "选择文件").apply {
            if (initials.isNotEmpty()) putExtra(Intent.EXTRA_INITIAL_INTENTS, initials.toTypedArray())
        }
        launcher.launch(chooser)
    }

    private fun captureIntent(action: String, ext: String): Intent {
        val dir = File(act.cacheDir, "camera").apply { mkdirs() }
        // Named from the current millis; the file does not exist until a camera app writes it.
        val out = File(dir, "cap_${System.currentTimeMillis()}.$ext")
        // This authority is the one onChooserResult compares against to skip copying its own
        // files.
        val uri = FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", out)
        captureCandidates.add(out to uri)
        return Intent(action).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Putting the output Uri in ClipData lets the read and write grant flags reach the
            // camera app.
            clipData = ClipData.newRawUri("", uri)
        }
    }

    fun onChooserResult(resultCode: Int, data: Intent?) {
        val cb = callback ?: return
        callback = null
        if (resultCode != Activity.RESULT_OK) {
            cb.onReceiveValue(null)
            return
        }
        val src = ArrayList<Uri>()
        // Multi-select results arrive in clipData; data is used only when clipData yielded
        // nothing.
        data?.clipData?.let { cd -> for (i in 0 until cd.itemCount) cd.getItemAt(i)?.uri?.let { src.add(it) } }
        data?.data?.let { if (src.isEmpty()) src.add(it) }
        // Example: after a photo, the written cap_*.jpg is non-empty and is chosen, while an
        // untouched mp4 candidate fails the exists check.
        if (src.isEmpty()) {
            // 结果可能没带 data，回退到拍摄候选里已写入的文件 Uri
            captureCandidates.firstOrNull { it.first.exists() && it.first.length() > 0 }
                ?.let { src.add(it.second) }
        }
        captureCandidates.clear()
        if (src.isEmpty()) { cb.onReceiveValue(null); return }
        val own = "${act.packageName}.fileprovider"
        // Uris under this app's own provider, such as capture files, are passed through unchanged.
        val out = src.map { if (it.authority == own) it else materialize(it) }
        if (out.isEmpty()) cb.onReceiveValue(null) else cb.onReceiveValue(out.toTypedArray())
    }

    // 拷到 cache，用真实扩展名（缺失时按 MIME 推断）+ FileProvider 发出；失败返回原 Uri。
    private fun materialize(source: Uri): Uri {
        val cr = act.contentResolver
        // If the name query throws, the original Uri is returned without copying.
        val name = try {
            cr.query(source, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) ?: "" else ""
            } ?: ""
        } catch (_: Throwable) { return source }
        return try {
            val mime = cr.getType(source) ?: ""
            // Example: "IMG.HEIC" yields "heic", while "archive.tar.gz" yields "gz". A name
            // without a dot, or one whose suffix is longer than five characters, falls back to the
            // MIME guess, which defaults to jpg.
            val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT).let { e ->
                if (e.isNotEmpty() && e.length <= 5) e else when {
                    mime.contains("png") -> "png"; mime.contains("gif") -> "gif"
                    mime.contains("webp") -> "webp"; mime.contains("heic") || mime.contains("heif") -> "heic"
                    mime.contains("webm") -> "webm"; mime.contains("quicktime") -> "mov"
                    mime.contains("video") -> "mp4"; else -> "jpg"
                }
            }
            val dir = File(act.cacheDir, "picked").apply { mkdirs() }
            // The random suffix separates copies made within the same millisecond.
            val dest = File(dir, "pick_${System.currentTimeMillis()}_${(0..999).random()}.$ext")
            // A null stream means nothing was copied, so the original Uri is handed back.
            cr.openInputStream(source)?.use { input -> dest.outputStream().use { input.copyTo(it) } } ?: return source
            if (dest.length() <= 0) { dest.delete(); return source }
            prunePicked(dir)
            val finalFile = normalizeHeif(dest, ext)
            FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", finalFile)
        } catch (_: Throwable) { source }
    }

    // HEIC/HEIF → 解码（宽度超过 3000 时降采样）、按 EXIF 转正、编码为 JPEG 并删除原文件。失败原样返回。
    private fun normalizeHeif(file: File, ext: String): File {
        if (ext != "heic" && ext != "heif") return file
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            val w = bounds.outWidth
            if (w <= 0) return file
            var sample = 1
            // Example: width 8000 gives sample 2, then 4, and stops at 2000 pixels wide; width
            // 3000 keeps sample 1.
            while (w / sample > 3000) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // If decoding fails, the HEIC file itself is kept.
            val raw = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return file
            val jpg = File(file.parentFile, file.nameWithoutExtension + "_n.jpg")
            // Orientation is read from the source file, because the decoded bitmap does not apply
            // it.
            jpg.outputStream().use { rotateByExif(raw, file.absolutePath).compress(Bitmap.CompressFormat.JPEG, 92, it) }
            file.delete()
            jpg
        } catch (_: Throwable) {
            file
        }
    }

    // 按 EXIF 方向把位图转正（已正向的直接返回原图）。
    private fun rotateByExif(bmp: Bitmap, path: String): Bitmap {
        val orientation = try {
            ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (_: Throwable) { ExifInterface.ORIENTATION_NORMAL }
        // Mirrored and transposed orientations fall to 0 and leave the bitmap as decoded.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees == 0f) return bmp
        val m = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }

    // 文件数达到 40 个时，按修改时间删除最旧的，只留 30 个
    private fun prunePicked(dir: File) {
        val files = dir.listFiles() ?: return
        if (files.size < 40) return
        // Example: 45 files delete the 15 oldest, leaving 30; with 39 files nothing is removed.
        files.sortedBy { it.lastModified() }.take(files.size - 30).forEach { it.delete() }
    }
}
