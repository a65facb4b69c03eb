package com.ralvevan.app.data

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Salva a imagem na galeria e guarda o texto reconhecido numa pasta de inspeção. */
object Shots {

    const val ALBUM = "Pictures/Corrida Certa"

    // Pasta da galeria, por dia.
    fun dayFolder(date: Date = Date()): String =
        "$ALBUM/" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

    /** Salva o bitmap na galeria. Precisa de Android 10+. Devolve se deu certo. */
    fun saveImage(ctx: Context, bmp: Bitmap, name: String): Boolean {
        // RELATIVE_PATH only exists from Android 10, so older versions report failure instead of
        // writing elsewhere.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$name.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, dayFolder())
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return false
        return runCatching {
            // A null stream, a failed compress or any thrown exception all end as false, and the
            // empty gallery row is deleted.
            resolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                ?: false
        }.getOrDefault(false).also { ok -> if (!ok) runCatching { resolver.delete(uri, null, null) } }
    }

    /** Acha a imagem mais recente já salva com esse nome. */
    fun find(ctx: Context, name: String): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val proj = arrayOf(MediaStore.Images.Media._ID)
        val sel = "${MediaStore.Images.Media.DISPLAY_NAME} = ?"
        return runCatching {
            ctx.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, sel,
                arrayOf("$name.jpg"), "${MediaStore.Images.Media.DATE_ADDED} DESC"
            )?.use { c ->
                if (c.moveToFirst())
                    // Column 0 is _ID, the only column in the projection.
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0))
                else null
            }
        }.getOrNull()
    }

    // Pasta privada onde guardamos o texto reconhecido de cada print (inspeção).
    private const val DUMPS = "ofertas"

    // Limite de arquivos guardados; os mais antigos são apagados.
    private const val MAX_DUMPS = 300

    /**
     * Serialized so two saves can't prune from the same listing and delete extra files.
     */
    @Synchronized
    fun saveDump(ctx: Context, name: String, text: String) {
        val dir = File(ctx.filesDir, DUMPS).apply { mkdirs() }
        // A repeated name overwrites the earlier dump and refreshes its modification time.
        File(dir, "$name.txt").writeText(text)
        val files = dir.listFiles() ?: return
        if (files.size > MAX_DUMPS) {
            // Keeps the newest 300 by modification time; with 305 files the 5 oldest are deleted.
            files.sortedBy { it.lastModified() }.take(files.size - MAX_DUMPS).forEach { it.delete() }
        }
    }
}
