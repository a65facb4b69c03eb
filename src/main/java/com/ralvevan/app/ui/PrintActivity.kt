/*
 * Shows one print full screen inside the app. The name extra is resolved through Shots.find to a
 * Uri, decoded to a bitmap and shown in a ZoomImage, or replaced by a not-found message. A top bar
 * shows a back control, the title and an optional badge, all taken from extras. The gallery button
 * appears only when a Uri exists.
 */
package com.ralvevan.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ralvevan.app.data.Shots

/**
 * Visualizador do print, dentro do app. Recebe o nome do arquivo e mostra a imagem
 * com zoom; "Abrir na Galeria" delega a um app externo como alternativa.
 */
class PrintActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val kit = Kit(this)
        // A missing name extra becomes an empty string; whatever Shots.find returns decides both
        // the content and whether the gallery button is added.
        val nome = intent.getStringExtra(EXTRA_NAME) ?: ""
        val uri = Shots.find(this, nome)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Palette.bg)
        }

        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(kit.dp(10), kit.dp(12), kit.dp(14), kit.dp(10))
                addView(kit.text("‹", 30f, Palette.fg, true).apply {
                    setPadding(kit.dp(8), 0, kit.dp(12), 0)
                    isClickable = true
                    setOnClickListener { finish() }
                    contentDescription = "Voltar"
                })
                addView(
                    kit.text(intent.getStringExtra(EXTRA_TITLE) ?: "", 15f, bold = true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                // The badge appears only when the badge extra is present; its color defaults to
                // Palette.muted when the color extra is absent.
                intent.getStringExtra(EXTRA_BADGE)?.let {
                    addView(kit.badge(it, intent.getIntExtra(EXTRA_COLOR, Palette.muted)))
                }
            },
        )

        val frame = FrameLayout(this)
        // Zero height with weight 1 lets the frame take all the vertical space the bars leave.
        root.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
        // A Uri that exists but fails to open or decode also yields null, so the not-found text is
        // shown.
        val bmp = uri?.let { load(this, it) }
        if (bmp == null) {
            frame.addView(
                kit.text("Print não encontrado.\nEle pode ter sido apagado da Galeria.", 15f, Palette.muted).apply {
                    gravity = Gravity.CENTER
                },
                FrameLayout.LayoutParams(-1, -1),
            )
        } else {
            frame.addView(ZoomImage(this, bmp), FrameLayout.LayoutParams(-1, -1))
        }

        if (uri != null) {
            root.addView(
                LinearLayout(this).apply {
                    setPadding(kit.dp(14), kit.dp(10), kit.dp(14), kit.dp(14))
                    addView(
                        kit.button("Abrir na Galeria", false) {
                            // startActivity throws when no app handles the view intent, and that
                            // failure becomes a toast. The read flag lets the handling app open
                            // the content Uri.
                            runCatching {
                                startActivity(
                                    Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(uri, "image/*")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                )
                            }.onFailure {
                                Toast.makeText(this@PrintActivity, "Não achei um app de Galeria", Toast.LENGTH_SHORT).show()
                            }
                        },
                        LinearLayout.LayoutParams(-1, -2),
                    )
                },
            )
        }
        setContentView(root)
    }

    /**
     * Any exception from opening or decoding becomes null; use closes the stream afterwards.
     */
    private fun load(ctx: Context, uri: Uri): Bitmap? = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    /**
     * Extra keys callers must set when starting this activity; only the name selects the image.
     */
    companion object {
        const val EXTRA_NAME = "nome"
        const val EXTRA_TITLE = "titulo"
        const val EXTRA_BADGE = "selo"
        const val EXTRA_COLOR = "cor"
    }
}
