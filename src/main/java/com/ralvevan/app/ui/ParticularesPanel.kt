/*
 * Renders the private-rides tab, which has two sections: an agenda of orders and a clients page
 * with pricing, Pix and link settings. A segmented control picks the section, and draw() rebuilds
 * everything inside one shared body container. view() builds that shell and subscribes Firestore
 * listeners to the newest 200 "pedidos" and to all "clientes". It also fetches or republishes the
 * client link and prompts for location. Listener callbacks only replace cached fields and call
 * draw(), so rendering reads nothing else. Card actions write through Particulares, and config is
 * always read fresh through cfg() and changed through update with a copy transform.
 */
package com.ralvevan.app.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import com.ralvevan.app.core.Config
import com.ralvevan.app.core.Num
import com.ralvevan.app.core.Pix
import com.ralvevan.app.data.Locate
import com.ralvevan.app.data.Particulares
import com.ralvevan.app.data.Particulares.Pedido
import com.ralvevan.app.data.Routes
import com.ralvevan.app.service.RideService
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Aba "Particulares".
 *
 * Lista as corridas particulares, permite marcar nova corrida, faz o QR do Pix,
 * o recibo no WhatsApp e mantem a tabela em dia.
 */

class ParticularesPanel(
    private val act: Activity,
    private val k: Kit,
    private val cfg: () -> Config,
    private val update: ((Config) -> Config) -> Unit,
) {
    /**
     * Cleared and refilled by every draw(); it is lateinit and assigned in view() before any
     * listener or callback that redraws is registered.
     */
    private lateinit var body: LinearLayout
    /**
     * draw() treats any nonzero value as the clients page, while the clients listener and link
     * callbacks redraw only when it is exactly 1. The value survives repeated view() calls, so a
     * rebuilt tab reopens the same section.
     */
    private var section = 0 // 0 agenda, 1 clientes
    /** The Agenda / Clientes control, so a jump to the clients page also moves its highlight. */
    private lateinit var seg: View
    /**
     * Replaced wholesale on each successful snapshot, holding at most 200 orders ordered newest
     * createdAt first; the paid list and per-client address counts rely on that order and window.
     */
    private var pedidos: List<Pedido> = emptyList()
    /**
     * Raw snapshots read by field name in clientesPage; nothing else writes this list.
     */
    private var clientes: List<DocumentSnapshot> = emptyList()
    /**
     * Stays null until Particulares.link or newLink delivers a value; while null the page shows a
     * loading text and the copy and send buttons do nothing.
     */
    private var link: String? = null
    /**
     * Id of the single expanded client card; tapping the same card again resets it to null, so at
     * most one card is open.
     */
    private var openClient: String? = null
    private var regP: ListenerRegistration? = null
    private var regC: ListenerRegistration? = null
    /**
     * Set only by the orders listener and cleared on its next successful snapshot; the last good
     * order list stays on screen beneath the warning.
     */
    private var error: String? = null
    /**
     * Turns true on the first successful orders snapshot and is never reset in this object, so the
     * loading note appears only before that.
     */
    private var loaded = false
    /**
     * Each location prompt is shown at most once per panel instance, because neither flag is ever
     * reset.
     */
    private var askedFine = false
    private var askedBg = false
    /**
     * A getter, so every access calls getInstance() again rather than caching a reference.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /** Cria a view e assina as colecoes. Chamar stop() ao sair. */
    fun view(): LinearLayout {
        with(k) {
            val col = k.column(12)
            col.put(k.pageTitle("Particulares"))
            // Changing section redraws only the body; the title and segmented control built here
            // stay in place.
            col.put(k.segmented(listOf("Agenda", "Clientes"), section) {
                section = it; draw()
            }.also { seg = it })
            body = k.column(12)
            col.put(body)

            // Removing any earlier registrations first keeps a second view() call from leaving
            // duplicate listeners; it also republishes the table as a side effect.
            stop()
            // Binding the listener to the activity makes Firestore detach it automatically when
            // that activity stops, in addition to the explicit removal in stop().
            regP = db.collection("pedidos")
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(200)
                .addSnapshotListener(act) { snap, e ->
                    if (e != null) {
                        // e.code is the Firestore error code; pedidos is left untouched so
                        // existing cards remain visible.
                        error = "Não deu para carregar (${e.code}). Verifique a internet."
                    } else {
                        error = null
                        loaded = true
                        // A null snapshot yields an empty list; each document is mapped through
                        // Particulares.from.
                        pedidos = snap?.documents?.map { Particulares.from(it) } ?: emptyList()
                    }
                    // Redraws whichever section is showing, since both show the warning and the
                    // clients page also reads pedidos for expanded cards.
                    draw()
                }
            // An error delivers a null snapshot, which sets the list to empty.
            regC = db.collection("clientes")
                .addSnapshotListener(act) { snap, _ ->
                    clientes = snap?.documents ?: emptyList()
                    // Only the clients page shows this data, so the agenda is not rebuilt for it.
                    if (section == 1) draw()
                }
            // sem link ainda: busca; com link, so republica a tabela
            if (link == null) {
                // Asynchronous: the callback may arrive after the user has switched sections,
                // hence the section check before redrawing.
                Particulares.link(cfg()) {
                    link = it
                    if (section == 1) draw()
                }
            } else {
                Particulares.publishTable(cfg())
            }
            askLocation()
            // The first draw shows the loading note because loaded is still false and no snapshot
            // has arrived.
            draw()
            return col
        }
    }

    /** Solta os listeners e publica a tabela. */
    fun stop() {
        // Null-checks make repeated calls harmless for the listeners; each call still republishes
        // the table.
        regP?.remove(); regP = null
        regC?.remove(); regC = null
        Particulares.publishTable(cfg())
    }

    // === Localizacao: os minutos do cliente ===

    /** Pede a localizacao (primeiro a precisa, depois a de fundo), cada uma
     *  no maximo uma vez por painel. */
    private fun askLocation() {
        // This runs only from view(), so the background prompt can appear only on a later view()
        // after foreground location has been granted.
        if (!Locate.allowed(act)) {
            if (askedFine) return
            // The flag is set before the dialog shows, so declining also counts as asked.
            askedFine = true
            AlertDialog.Builder(act)
                .setMessage("Para o cliente ver em quantos minutos você chega, o Corrida Certa precisa da sua localização. Ela fica só no seu celular: o cliente vê só os minutos.")
                .setPositiveButton("Permitir") { _, _ ->
                    act.requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ), 41)
                }
                .setNegativeButton("Agora não", null).show()
        } else if (!Locate.background(act)) {
            // Background location is requested separately and only after foreground access, since
            // Android grants it only on top of an existing foreground grant.
            if (askedBg) return
            askedBg = true
            AlertDialog.Builder(act)
                .setMessage("Para calcular os minutos com o app fechado (quando o cliente abre o link), escolha “Permitir o tempo todo” na próxima tela.")
                .setPositiveButton("Abrir") { _, _ ->
                    act.requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 42)
                }
                .setNegativeButton("Agora não", null).show()
        }
    }

    // === Render ===

    /** Abre o cartao (QR + NFC) para cliente novo. */
    private fun openCard() {
        act.startActivity(Intent(act, CartaoActivity::class.java))
    }

    /**
     * Full rebuild in a fixed order: error warning, loading note, then the chosen section's
     * content, which still renders with empty lists during loading.
     */
    private fun draw() {
        with(k) {
            body.removeAllViews()
            error?.let { body.put(k.warn(it)) }
            if (!loaded && error == null) body.put(k.note("Carregando…"))
            if (section == 0) agenda() else clientesPage()
        }
    }

    // === Agenda de corridas ===

    private fun agenda() {
        with(k) {
            // Pedidos novos vem primeiro, em cartao proprio.
            val novos = pedidos.filter { it.status == "novo" }.sortedBy { it.sortTime }
            if (novos.isNotEmpty()) {
                val bl = k.block("Pedidos novos (${novos.size})")
                novos.forEach { bl.put(orderCard(it, novo = true)) }
                body.put(bl)
            }
            // aceitas, concluidas ainda nao pagas e canceladas nas ultimas 24h
            val hoje = pedidos.filter {
                // A cancelled order stays for 24 × 3,600,000 ms = 86,400,000 ms after its
                // sortTime; one whose sortTime was 25 hours ago is dropped.
                when (it.status) {
                    "aceito" -> true
                    "feito" -> !it.pago        // concluida sai da agenda quando for paga
                    "cancelado" -> System.currentTimeMillis() - it.sortTime < 24 * 3_600_000L
                    else -> false
                }
            }.sortedBy { it.sortTime }
            val bl = k.block("Hoje e próximas (${hoje.size})")

            // The switch writes partRemind into config through update and reads the current value
            // from cfg() at draw time.
            bl.put(k.toggleRow(
                "Lembrar o cliente na véspera",
                "A partir das 20h, mensagem pronta no WhatsApp",
                cfg().partRemind) { on -> update { it.copy(partRemind = on) } })

            if (hoje.isEmpty()) {
                bl.put(k.note("Nenhuma corrida marcada. Mande seu link para os clientes (aba Clientes) ou marque uma corrida aqui."))
            }
            hoje.forEach { bl.put(orderCard(it, novo = false)) }
            // Null name and phone open the ride dialog with empty fields.
            bl.put(k.button("+ Marcar corrida", false) { newRideDialog(null, null) })
            bl.put(k.button("📲 Cartão para cliente novo (QR + NFC)", false) { openCard() })
            body.put(bl)

            // take(10) follows the pedidos order, so these are the ten most recently created paid
            // orders, not the ten most recently paid.
            val pagas = pedidos.filter { it.pago }.take(10)
            if (pagas.isNotEmpty()) {
                val pl = k.block("Pagas (últimas ${pagas.size})")
                pagas.forEach {
                    // Keeps the part of whenText before " ·"; substringBefore returns the whole
                    // text when the separator is absent.
                    val dia = Particulares.whenText(it).substringBefore(" ·")
                    pl.put(k.text("$dia · ${it.nome} · R$ ${it.valor?.let { v -> Num.money(v) } ?: "—"}",
                        13f, Palette.muted))
                }
                body.put(pl)
            }
            if (!Routes.hasKey) {
                body.put(k.note("Esta versão não tem a chave de mapas: km e valor ficam aproximados (linha reta)."))
            }
        }
    }

    private fun orderCard(p: Pedido, novo: Boolean): View {
        with(k) {
            val card = k.column(6).apply {
                background = k.rounded(Palette.surface2, 12, Palette.line)
                setPadding(k.dp(12), k.dp(11), k.dp(12), k.dp(11))
            }
            val head = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            head.addView(k.text(Particulares.whenText(p).replaceFirstChar { it.uppercase() }, 15f, bold = true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // First matching rule wins: cancelled beats urgent, and urgent shows only while the
            // ride is not done; for example, a new urgent order is labelled "urgente", not "novo".
            val (rotulo, cor) = when {
                p.status == "cancelado" -> "cancelada" to Palette.no
                p.urgente && p.status != "feito" -> "urgente" to Palette.no
                novo -> "novo" to Palette.neg
                p.status == "feito" -> "concluída" to Palette.brand
                p.repete -> "toda semana" to Palette.ok
                else -> "confirmada" to Palette.ok
            }
            head.addView(k.badge(rotulo, cor))
            card.put(head)

            card.put(k.text("${p.nome} · ${p.de} → ${p.para}", 13f, Palette.fg))
            // so entra o que ja foi calculado
            val meta = listOfNotNull(
                p.km?.let { "${Num.dec(it)} km" },
                p.min?.let { "$it min" },
                p.valor?.let { "R$ ${Num.money(it)}" }
            ).joinToString(" · ")
            if (meta.isNotEmpty()) card.put(k.text(meta, 13f, Palette.muted, bold = true))
            if (p.obs.isNotBlank()) card.put(k.text("Obs.: ${p.obs}", 12.5f, Palette.muted))

            // Three layouts: cancelled orders get message and delete, new orders get accept or
            // decline, and all others get the full action rows.
            if (p.status == "cancelado") {
                card.put(k.note("O cliente cancelou dentro dos 2 minutos."))
                card.put(btnRow(listOf(
                    Triple("WhatsApp", 1) { Particulares.whatsapp(act, p.fone, "Olá, ${p.nome.substringBefore(' ')}! ") },
                    Triple("Apagar", 2) { confirm("Apagar a corrida cancelada de ${p.nome}?") {
                        Particulares.delete(p)
                    } },
                ), small = true))
            } else if (novo) {
                card.put(btnRow(listOf(
                    Triple("Aceitar", 0) { acceptInApp(p) },
                    Triple("Recusar", 2) { Particulares.refuse(p) },
                )))
            } else {
                card.put(btnRow(listOf(
                    Triple("Navegar", 1) { Particulares.navigate(act, p) },
                    if (p.status == "feito") Triple("Pago ✓", 1) { Particulares.pay(p) }
                    else Triple("Concluir", 1) { Particulares.complete(p) },
                    Triple("Cobrar no Pix", 0) { pixSheet(p) },
                )))
                card.put(btnRow(listOf(
                    Triple("WhatsApp", 1) { Particulares.whatsapp(act, p.fone, "Olá, ${p.nome.substringBefore(' ')}! ") },
                    Triple("Valor", 1) { valueDialog(p) },
                    Triple("Apagar", 2) { confirm("Apagar a corrida de ${p.nome} (${Particulares.whenText(p)})?") { Particulares.delete(p) } },
                ), small = true))
            }
            return card
        }
    }

    /** Linha de botoes do card: tom 0 = primario, 2 = perigo, outro = neutro. */
    private fun btnRow(btns: List<Triple<String, Int, () -> Unit>>, small: Boolean = false): View {
        with(k) {
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                tag = 8
                gravity = Gravity.CENTER_VERTICAL
            }
            for ((rotulo, tom, onTap) in btns) {
                val view = k.text(rotulo, if (small) 12f else 13f,
                    when (tom) { 0 -> Palette.brandInk; 2 -> Palette.no; else -> Palette.fg }, bold = true)
                view.gravity = Gravity.CENTER
                view.setPadding(k.dp(6), k.dp(if (small) 7 else 9), k.dp(6), k.dp(if (small) 7 else 9))
                view.background = when (tom) {
                    0 -> k.rounded(Palette.brand, 9)
                    // Danger buttons get a translucent border in the danger colour instead of the
                    // neutral line colour.
                    2 -> k.rounded(Palette.surface, 9, Palette.alpha(Palette.no, 115))
                    else -> k.rounded(Palette.surface, 9, Palette.line)
                }
                view.isClickable = true
                view.setOnClickListener { onTap() }
                row.put(view, 1f)
            }
            return row
        }
    }

    /** Aceita no app: calcula a rota fora da UI; com o RideService ativo ele
     *  conduz o aceite, senao marca a corrida e abre o WhatsApp. */
    private fun acceptInApp(p: Pedido) {
        Toast.makeText(act, "Calculando a rota…", Toast.LENGTH_SHORT).show()
        // Config is captured on the main thread before the worker starts, so the calculation uses
        // one fixed snapshot.
        val cfg = cfg()
        Thread {
            // Any exception from calc becomes null, and acceptance then proceeds with null value,
            // distance and minutes.
            val c = runCatching { Particulares.calc(p, cfg) }.getOrNull()
            act.runOnUiThread {
                // The service instance is read when the result arrives, not when the button was
                // tapped.
                val svc = RideService.instance
                if (svc != null) svc.acceptFlow(act, p, c)
                else {
                    Particulares.accept(p, c?.valor, c?.km, c?.min)
                    Particulares.whatsapp(act, p.fone, Particulares.confirmText(p, c?.valor))
                }
            }
        }.start()
    }

    // === Pix: QR e recibo ===

    private fun pixSheet(p: Pedido) {
        with(k) {
            val cfg = cfg()
            // Without a key no payload can be built, so it jumps to the clients page where the key
            // fields live and stops.
            if (cfg.pixKey.isBlank()) {
                Toast.makeText(act, "Cadastre sua chave Pix na aba Clientes.", Toast.LENGTH_LONG).show()
                (seg as ViewGroup).getChildAt(1).performClick(); return
            }
            val valor = p.valor
            // valueOf throws for an unknown or empty stored name, which falls back to CELULAR.
            val tipo = runCatching { Pix.KeyType.valueOf(cfg.pixKeyType) }.getOrDefault(Pix.KeyType.CELULAR)
            // A blank name is replaced by "Recebedor"; a null valor produces a payload without an
            // amount, matching the header text.
            val emv = Pix.payload(cfg.pixKey, tipo, cfg.pixName.ifBlank { "Recebedor" }, cfg.pixCity, valor)

            val sheet = k.column(12).apply {
                setPadding(k.dp(18), k.dp(16), k.dp(18), k.dp(8)); setBackgroundColor(Palette.surface)
            }
            sheet.put(k.text(
                if (valor != null) "Cobrar R$ ${Num.money(valor)} de ${p.nome}" else "Cobrar ${p.nome} (sem valor: o cliente digita)",
                17f, bold = true))
            val img = ImageView(act).apply {
                // The bitmap is 220 dp, and the 240 dp view minus 10 dp padding on each side
                // leaves exactly 220 dp for it.
                setImageBitmap(qr(emv, k.dp(220)))
                background = k.rounded(Color.WHITE, 12); setPadding(k.dp(10), k.dp(10), k.dp(10), k.dp(10))
            }
            sheet.addView(img, LinearLayout.LayoutParams(k.dp(240), k.dp(240)).apply {
                gravity = Gravity.CENTER_HORIZONTAL; topMargin = k.dp(10)
            })
            sheet.put(k.note("Pix para a sua chave ${cfg.pixKey} com o valor já preenchido. O cliente aponta a câmera do banco no QR, ou cola o código."))

            // Declared before the buttons so the mark-as-paid handler can dismiss the dialog; it
            // is assigned once show() returns, before any tap can run.
            var dlg: AlertDialog? = null
            sheet.put(k.button("Copiar código Pix (copia e cola)", false) {
                val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("Pix", emv))
                Toast.makeText(act, "Código Pix copiado", Toast.LENGTH_SHORT).show()
            })
            sheet.put(k.button("Mandar cobrança e recibo no WhatsApp") {
                Particulares.whatsapp(act, p.fone, Particulares.receiptText(p, emv))
            })
            sheet.put(k.button("Marcar como pago", false) {
                Particulares.pay(p); dlg?.dismiss()
                Toast.makeText(act, "Marcado como pago", Toast.LENGTH_SHORT).show()
            })

            dlg = AlertDialog.Builder(act).setView(ScrollView(act).apply { addView(sheet) })
                .setNegativeButton("Fechar", null).show()
        }
    }

    /**
     * ZXing encodes the text into a square BitMatrix with a one-module quiet zone. The matrix is
     * then flattened row by row into pixels. Index i maps to x = i % width and y = i / width, so
     * with width 440, i = 441 gives (1, 1). RGB_565 suffices because only black and white are
     * drawn.
     */
    private fun qr(text: String, sizePx: Int): Bitmap {
        val m = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, sizePx, sizePx,
            mapOf(EncodeHintType.MARGIN to 1))
        val px = IntArray(m.width * m.height) { i ->
            val x = i % m.width; val y = i / m.width
            if (m[x, y]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.RGB_565)
    }

    // === Clientes, tabela, Pix e link ===

    private fun clientesPage() {
        with(k) {
            // Sorting descending on the boolean puts clients with at least one ride first; within
            // each group they are alphabetical, with a missing name sorting as empty.
            val lista = clientes.sortedWith(compareByDescending<DocumentSnapshot> { (it.getLong("corridas") ?: 0) > 0 }
                .thenBy { it.getString("nome") ?: "" })
            val bl = k.block("Clientes (${lista.size})")
            if (lista.isEmpty()) bl.put(k.note("Quem você aceitar ou marcar entra aqui sozinho."))
            val fmt = SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR"))
            lista.forEach { d ->
                val nome = d.getString("nome") ?: "Cliente"; val fone = d.getString("fone") ?: ""
                // Missing counters read as 0 and 0.0, so new clients show zero rides and zero
                // total.
                val qtd = d.getLong("corridas") ?: 0; val total = d.getDouble("total") ?: 0.0
                val card = k.column(6).apply {
                    background = k.rounded(Palette.surface2, 12, Palette.line); setPadding(k.dp(12), k.dp(11), k.dp(12), k.dp(11))
                    // Tapping toggles this card open or closed and redraws; opening it closes any
                    // other, because only one id is kept.
                    isClickable = true; setOnClickListener { openClient = if (openClient == d.id) null else d.id; draw() }
                }
                val head = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
                head.addView(k.text(nome, 15f, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Singular only for exactly one ride: "1 corrida", "0 corridas", "3 corridas".
                head.addView(k.badge("$qtd corrida${if (qtd == 1L) "" else "s"}", Palette.brand))
                card.put(head)
                // A missing field, or a value that is not a Timestamp, shows a dash.
                val ult = (d.get("ultima") as? Timestamp)?.toDate()?.let { fmt.format(it) } ?: "—"
                card.put(k.text("📞 $fone · última: $ult", 12.5f, Palette.muted))
                val rendeu = "Rendeu R$ ${Num.money(total)} no total" +
                    (if (qtd > 0) " · média R$ ${Num.money(total / qtd)}" else "")
                card.put(k.text(rendeu, 12.5f, Palette.muted))
                if (openClient == d.id) {
                    // Only orders in the loaded window of up to 200 are considered, so older rides
                    // do not count here.
                    val desses = pedidos.filter { it.clienteId == d.id }
                    val locais = desses.map { it.de }.filter { it.isNotBlank() }
                        .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(3).map { it.key }
                    if (locais.isNotEmpty()) card.put(k.text("Endereços mais usados: " + locais.joinToString(" · "), 12.5f, Palette.fg))
                    card.put(btnRow(listOf(
                        Triple("WhatsApp", 0) { Particulares.whatsapp(act, fone, "Olá, ${nome.substringBefore(' ')}! ") },
                        Triple("Nova corrida", 1) { newRideDialog(nome, fone) },
                        Triple("Apagar", 2) { confirm("Apagar $nome da lista? (as corridas continuam)") { d.reference.delete() } },
                    )))
                }
                bl.put(card)
            }
            body.put(bl)

            // tabela particular
            val tab = k.block("Sua tabela particular")
            // Each field callback stores its value by copying Config through update.
            tab.put(k.pair(
                k.field("Preço por km", prefix = "R$/km", value = cfg().partPerKm) { v -> update { it.copy(partPerKm = v) } },
                k.field("Corrida mínima", prefix = "R$", value = cfg().partMin) { v -> update { it.copy(partMin = v) } }))
            tab.put(k.field("Valor da urgência (vazio = sem a opção Urgente)", prefix = "+ R$", value = cfg().partUrg) { v -> update { it.copy(partUrg = v) } })
            tab.put(k.note("O cartão do pedido sugere: km × preço por km, nunca abaixo da mínima (arredondado em 50 centavos). Você pode combinar outro valor no WhatsApp."))
            body.put(tab)

            // chave Pix
            val pix = k.block("Sua chave Pix (para cobrar)")
            // The four labels below are matched to Pix.KeyType.entries by position, so their order
            // must follow the enum's declaration order.
            val tipos = Pix.KeyType.entries
            // An unknown stored name gives -1, which is coerced to 0 and selects the first entry.
            val atual = tipos.indexOfFirst { it.name == cfg().pixKeyType }.coerceAtLeast(0)
            pix.put(k.text("Tipo da chave", 12f, Palette.muted))
            pix.put(k.segmented(listOf("Celular", "CPF/CNPJ", "E-mail", "Aleatória"), atual) { i ->
                update { it.copy(pixKeyType = tipos[i].name) } })
            pix.put(input("Chave Pix", cfg().pixKey, "Ex.: (66) 9 0000-0000") { v -> update { it.copy(pixKey = v) } })
            pix.put(k.pair(
                input("Seu nome (como no banco)", cfg().pixName, "Seu nome") { v -> update { it.copy(pixName = v) } },
                input("Cidade", cfg().pixCity, "Sinop") { v -> update { it.copy(pixCity = v) } }))
            pix.put(k.note("Antes de usar com cliente, faça um teste: abra a cobrança, leia o QR no app do seu banco e confira o nome e o valor (não precisa pagar)."))
            body.put(pix)

            // link
            val lk = k.block("Seu link para clientes")
            lk.put(k.text(link ?: "Carregando…", 13f, Palette.brand, bold = true).apply { setTextIsSelectable(true) })
            lk.put(k.pair(
                k.button("Copiar link", false) {
                    // Does nothing while the link is still loading.
                    val l = link ?: return@button
                    val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("link", l))
                    Toast.makeText(act, "Link copiado", Toast.LENGTH_SHORT).show()
                },
                k.button("Enviar") {
                    val l = link ?: return@button
                    act.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "Para pedir corrida comigo, é só abrir: $l"), "Enviar link"))
                }))
            lk.put(k.button("📲 Cartão para cliente novo (QR + NFC)", false) { openCard() })
            lk.put(k.note("Link particular, sem divulgação: quem não tiver o link não acha a página. Caiu na mão errada? Troque o link (o antigo para de funcionar)."))
            lk.put(k.button("Trocar link", false) {
                confirm("Trocar o link? O link antigo para de funcionar e você precisa mandar o novo para os clientes.") {
                    // The callback replaces the cached link and redraws only if the clients page
                    // is still showing.
                    Particulares.newLink(cfg()) { novo -> link = novo; if (section == 1) draw() }
                } })
            body.put(lk)
        }
    }

    // === Componentes ===

    private fun input(label: String, value: String, hint: String, type: Int = InputType.TYPE_CLASS_TEXT,
                      onChange: (String) -> Unit): View {
        with(k) {
            val c = k.column(5)
            c.put(k.text(label, 12f, Palette.muted))
            val et = EditText(act).apply {
                // The initial text is set before the watcher is attached, so prefilling does not
                // fire onChange.
                inputType = type; setText(value); this.hint = hint; setHintTextColor(Color.parseColor("#566170"))
                setTextColor(Palette.fg); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); Fonts.apply(this, Fonts.Role.MEDIUM)
                background = k.rounded(Palette.surface2, 10, Palette.line); setPadding(k.dp(10), k.dp(10), k.dp(10), k.dp(10))
                setSingleLine(true)
            }
            et.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(e: android.text.Editable?) { onChange(e?.toString().orEmpty()) }
            })
            c.put(et)
            return c
        }
    }

    /**
     * The local variables below are captured by the input callbacks and read when Save is pressed,
     * so the dialog keeps no other state. nome0 and fone0 prefill name and phone.
     */
    private fun newRideDialog(nome0: String?, fone0: String?): AlertDialog {
        with(k) {
            var nome = nome0 ?: ""; var fone = fone0 ?: ""; var de = ""; var para = ""; var obs = ""
            // A null quando means "now", and a valor of 0 means the price should be computed from
            // the table.
            var valor = 0.0; var repete = false; var quando: Long? = null
            val sheet = k.column(10).apply { setPadding(k.dp(18), k.dp(16), k.dp(18), k.dp(8)); setBackgroundColor(Palette.surface) }
            sheet.put(k.text("Marcar corrida", 18f, bold = true))
            sheet.put(input("Nome do cliente", nome, "Ex.: Dona Marta") { nome = it })
            sheet.put(input("WhatsApp", fone, "(66) 9 0000-0000", InputType.TYPE_CLASS_PHONE) { fone = it })
            sheet.put(input("De (embarque)", de, "Rua, número, bairro") { de = it })
            sheet.put(input("Para (destino)", para, "Rua, número, bairro") { para = it })

            val whenTxt = k.text("Quando: agora", 14f, Palette.fg, bold = true); sheet.put(whenTxt)
            sheet.put(k.button("Escolher dia e hora", false) {
                val cal = Calendar.getInstance()
                DatePickerDialog(act, { _, y, m, d ->
                    TimePickerDialog(act, { _, h, mi ->
                        val c = Calendar.getInstance().apply { set(y, m, d, h, mi, 0); set(Calendar.MILLISECOND, 0) }
                        quando = c.timeInMillis
                        // quando was assigned just above, so the non-null assertion holds.
                        whenTxt.text = "Quando: " + SimpleDateFormat("EEE dd/MM 'às' HH:mm", Locale("pt", "BR")).format(Date(quando!!))
                    }, 7, 0, true).show()
                }, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH]).show()
            })
            sheet.put(k.toggleRow("Repetir toda semana", "Ex.: escola, trabalho", repete) { repete = it })
            sheet.put(k.field("Valor combinado (vazio = calcular pela tabela)", prefix = "R$", value = 0.0) { valor = it })
            sheet.put(input("Observação (opcional)", obs, "Ex.: 2 malas") { obs = it })

            return AlertDialog.Builder(act).setView(ScrollView(act).apply { addView(sheet) })
                .setPositiveButton("Salvar") { _, _ ->
                    if (nome.isBlank() || de.isBlank() || para.isBlank()) {
                        Toast.makeText(act, "Preencha nome, de e para.", Toast.LENGTH_LONG).show(); return@setPositiveButton
                    }
                    val config = cfg()
                    // valor vazio: calcula pela tabela fora da UI antes de gravar
                    Thread {
                        // A positive agreed value is used as is; otherwise a throwaway Pedido is
                        // built only to feed calc, and any failure leaves auto null.
                        val auto = if (valor > 0) valor else runCatching {
                            Particulares.calc(
                                Pedido("", nome, fone, de, null, null, para, quando == null,
                                    quando, repete, obs, "aceito", null, null, null, false, false, 0L), config)?.valor
                        }.getOrNull()
                        act.runOnUiThread {
                            // The write happens back on the main thread with trimmed text, and its
                            // callback redraws the panel.
                            Particulares.create(nome.trim(), fone.trim(), de.trim(), para.trim(),
                                quando, repete, obs.trim(), auto) { draw() }
                        }
                    }.start()
                }
                .setNegativeButton("Cancelar", null).show()
        }
    }

    /**
     * Starts from the current value or 0.0; Save writes only a positive value, so a cleared or
     * zero field leaves the stored value unchanged.
     */
    private fun valueDialog(p: Pedido): AlertDialog {
        with(k) {
            var valor = p.valor ?: 0.0
            val sheet = k.column(10).apply { setPadding(k.dp(18), k.dp(16), k.dp(18), k.dp(8)); setBackgroundColor(Palette.surface) }
            sheet.put(k.text("Valor da corrida de ${p.nome}", 17f, bold = true))
            sheet.put(k.field("Valor combinado", prefix = "R$", value = valor) { valor = it })
            return AlertDialog.Builder(act).setView(sheet)
                .setPositiveButton("Salvar") { _, _ -> if (valor > 0) Particulares.setValor(p, valor) }
                .setNegativeButton("Cancelar", null).show()
        }
    }

    /**
     * yes runs only on the positive button; Cancel or dismissing the dialog does nothing.
     */
    private fun confirm(msg: String, yes: () -> Unit) {
        AlertDialog.Builder(act).setMessage(msg).setPositiveButton("Sim") { _, _ -> yes() }
            .setNegativeButton("Cancelar", null).show()
    }
}
