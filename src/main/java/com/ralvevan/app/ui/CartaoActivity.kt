package com.ralvevan.app.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.ralvevan.app.data.Particulares
import com.ralvevan.app.data.Store
import com.ralvevan.app.service.NfcCardService
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Cartão do cliente: o celular serve o link do cartão por NFC, mostra o QR
 * como reforço, e o cliente escolhe entre salvar contato ou pedir corrida.
 *
 * O NFC emula o serviço SÓ com esta tela aberta (foreground) para não roubar o
 * pagamento por aproximação do usuário no resto do dia.
 */
class CartaoActivity : AppCompatActivity() {
    private lateinit var k: Kit
    private lateinit var col: LinearLayout
    private var url: String? = null // não-null = pronto (ou falha); null = montando o link
    private val comp by lazy { ComponentName(this, NfcCardService::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        k = Kit(this)
        col = k.column(14).apply { setPadding(k.dp(18), k.dp(18), k.dp(18), k.dp(24)); gravity = Gravity.CENTER_HORIZONTAL }
        setContentView(ScrollView(this).apply { setBackgroundColor(Palette.bg); isFillViewport = true; addView(col) })
        draw()
        // Garante o link do cartão e monta a URL com o token.
        Particulares.link(Store.config(this)) { tok ->
            val token = Particulares.token
            // Both must be non-null: the callback value only signals success, while the URL is
            // built from Particulares.token.
            if (tok != null && token != null) {
                url = "https://app-host.example/c.html#$token"
                // url is assigned before posting, so draw and nfcOn both see it. nfcOn here covers
                // onResume having already run while url was still null; a screen already left
                // gets it from its next onResume instead.
                runOnUiThread { draw(); if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) nfcOn() }
            } else {
                // The empty string marks failure: draw shows the warning and nfcOn returns early,
                // whereas null would keep showing "loading".
                url = ""; runOnUiThread { draw() } // "" = falha → mensagem amigável
            }
        }
    }

    /**
     * This pairs with onPause, so the service is enabled and preferred only while this screen is
     * in front.
     */
    override fun onResume() { super.onResume(); nfcOn() }
    override fun onPause() { super.onPause(); nfcOff() }

    private fun nfcOn() {
        // While the link is still loading there is nothing to serve; the link callback calls nfcOn
        // again once url is set.
        val link = url ?: return
        if (link.isBlank()) return // falhou
        NfcCardService.url = link
        packageManager.setComponentEnabledSetting(
            comp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP,
        )
        // Foreground: quando esta tela está na frente, o NFC serve o CARTÃO para o
        // cliente. (Quando fechar, o pagamento por aproximação volta ao padrão.)
        val adapter = NfcAdapter.getDefaultAdapter(this) ?: return
        // Any failure here is swallowed; the component stays enabled until nfcOff.
        runCatching { CardEmulation.getInstance(adapter).setPreferredService(this, comp) }
    }

    private fun nfcOff() {
        // This runs even if nfcOn returned early, so every pause leaves the component disabled and
        // the link cleared.
        NfcAdapter.getDefaultAdapter(this)?.let {
            runCatching { CardEmulation.getInstance(it).unsetPreferredService(this) }
        }
        packageManager.setComponentEnabledSetting(
            comp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP,
        )
        NfcCardService.url = ""
    }

    private fun draw() {
        // Each call rebuilds the whole column: once in onCreate and again when the link result
        // arrives.
        col.removeAllViews()
        k.put(col, k.text("‹ Voltar", 15f, Palette.brand, true).apply { isClickable = true; setOnClickListener { finish() } })
        k.put(col, k.title("Cartão para cliente"))

        val u = url
        when {
            u == null -> k.put(col, k.note("Carregando seu link…"))
            u.isBlank() -> k.put(col, k.warn("Não deu para carregar seu link. Verifique a internet e abra de novo."))
            else -> {
                val adapter = NfcAdapter.getDefaultAdapter(this)
                // If the adapter exists but is switched off, a settings button is shown. With no
                // adapter at all, only the badge and the QR appear.
                val hasNfc = adapter != null && adapter.isEnabled
                k.put(col, k.badge(if (hasNfc) "NFC ligado" else "NFC desligado no celular", if (hasNfc) Palette.ok else Palette.neg).apply { gravity = Gravity.CENTER })

                if (hasNfc) {
                    // Animação do celular — mostra que está emulando o cartão.
                    val phone = TextView(this).apply {
                        text = "📲"; textSize = 34f; gravity = Gravity.CENTER
                        background = k.rounded(Palette.alpha(Palette.brand, 50), 60)
                    }
                    col.addView(phone, LinearLayout.LayoutParams(k.dp(110), k.dp(110)).apply {
                        gravity = Gravity.CENTER_HORIZONTAL; topMargin = k.dp(10)
                    })
                    // The alpha pulses 1 → 0.45 and back every 1.1s, repeating indefinitely.
                    ObjectAnimator.ofFloat(phone, "alpha", 1f, 0.45f).apply {
                        duration = 1100; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE; start()
                    }
                    k.put(col, k.text("Encoste o celular do cliente aqui atrás", 17f, bold = true).apply { gravity = Gravity.CENTER })
                    k.put(col, k.note("O NFC fica ligado só enquanto esta tela estiver aberta. Não atrapalha o pagamento por aproximação.").apply { gravity = Gravity.CENTER })
                } else if (adapter != null) {
                    k.put(col, k.button("Ligar o NFC do celular", false) {
                        startActivity(Intent(android.provider.Settings.ACTION_NFC_SETTINGS))
                    })
                }

                // QR como reforço (cliente de iPhone, NFC falhou, etc.)
                k.put(col, k.note("NFC não funcionou (ou é iPhone)? O cliente aponta a câmera para o QR:").apply { gravity = Gravity.CENTER })
                // The 240dp QR plus 12dp padding on each side fills the 264dp box exactly.
                col.addView(
                    ImageView(this).apply { setImageBitmap(qr(u, k.dp(240))); background = k.rounded(-0x1, 14); setPadding(k.dp(12), k.dp(12), k.dp(12), k.dp(12)) },
                    LinearLayout.LayoutParams(k.dp(264), k.dp(264)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = k.dp(8) },
                )
                k.put(col, k.note("O cliente abre uma página com: Salvar seu contato · Chamar no WhatsApp (com o link de pedir corrida) · Pedir corrida.").apply { gravity = Gravity.CENTER })
                // finish leads to onPause, which runs nfcOff.
                k.put(col, k.button("Fechar (desliga o NFC)", false) { finish() })
            }
        }
    }

    private fun qr(text: String, size: Int): Bitmap {
        // MARGIN 1 shrinks the quiet zone to one module instead of ZXing's default of 4.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        // Pixels are row-major: index i is x = i % width, y = i / width (width 720, i 1441 → (1,
        // 2)). -0x1000000 is opaque black and -0x1 opaque white.
        val px = IntArray(m.width * m.height) { i -> if (m.get(i % m.width, i / m.width)) -0x1000000 else -0x1 }
        // RGB_565 drops alpha, which is fine because every pixel is opaque.
        return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.RGB_565)
    }

}
