package com.ralvevan.app.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.ralvevan.app.core.Negotiation
import com.ralvevan.app.core.Offer
import com.ralvevan.app.core.OfferParser
import com.ralvevan.app.core.Policy
import com.ralvevan.app.core.RideApp
import com.ralvevan.app.core.RouteMath
import com.ralvevan.app.core.Summary
import com.ralvevan.app.data.Locate
import com.ralvevan.app.data.Particulares
import com.ralvevan.app.data.Shots
import com.ralvevan.app.data.Store
import com.ralvevan.app.license.License
import com.ralvevan.app.ui.MainActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Serviço de acessibilidade: lê cada oferta dos apps de corrida, decide pelos filtros, mostra o
 * cartão e pode aceitar sozinho, guardando o histórico. Também mostra os cartões do particular
 * (pedido novo, cliente abriu o link, cancelamento, lembrete) a partir do Firestore.
 */
class RideService : AccessibilityService() {

    private val main = Handler(Looper.getMainLooper())
    lateinit var card: OverlayCard; private set
    lateinit var part: PartCard; private set
    private var sales: SalesWatch? = null
    /** Assinatura da última oferta tratada e da última barrada pela licença. */
    private var lastSig: String? = null
    private var lockedSig: String? = null

    // particulares
    private var regP: ListenerRegistration? = null
    private var regS: ListenerRegistration? = null
    private var pedidos: List<Particulares.Pedido> = emptyList()
    private val shown = HashSet<String>()
    private var live: Particulares.Pedido? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        card = OverlayCard(this)
        part = PartCard(this)
        if (License.state(this).role == License.Role.OWNER) sales = SalesWatch(this).also { it.start() }
        listenParticulares()
    }

    override fun onDestroy() {
        instance = null
        sales?.stop(); sales = null
        regP?.remove(); regS?.remove()
        main.removeCallbacksAndMessages(null)
        card.remove(); part.remove()
        super.onDestroy()
    }

    override fun onInterrupt() {}

    // ── ofertas ─────────────────────────────────────────────────────────────

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        sales?.dailySummary()
        val app = RideApp.fromPackage(event?.packageName?.toString()) ?: return
        if (!Store.config(this).serviceOn) return
        val root = rootInActiveWindow ?: return
        // Textos da janela na ordem da tela (de cima para baixo, da esquerda para a direita).
        val nodes = ArrayList<Pair<Rect, AccessibilityNodeInfo>>()
        collect(root, nodes)
        nodes.sortWith(compareBy({ it.first.top }, { it.first.left }))
        val texts = nodes.mapNotNull { it.second.text?.toString() }
        val accept = nodes.map { it.second }.firstOrNull { OfferParser.isAcceptText(it.text?.toString()) }
        val offer = read(app, texts, accept?.text?.toString()) ?: return
        // Licença: sem liberação não decide nem aceita; só avisa, uma vez por oferta.
        if (!License.canWork(this)) {
            val sig = offer.signature()
            if (sig != lockedSig) {
                lockedSig = sig
                card.showLocked("Licença", "Seu acesso não está liberado. Abra o app para ver a situação.", "Abrir o app") {
                    startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            return
        }
        handle(offer, texts, accept)
    }

    private fun collect(n: AccessibilityNodeInfo, out: MutableList<Pair<Rect, AccessibilityNodeInfo>>) {
        if (!n.text.isNullOrBlank()) out.add(Rect().also { n.getBoundsInScreen(it) } to n)
        for (i in 0 until n.childCount) n.getChild(i)?.let { collect(it, out) }
    }

    /** Oferta lida dos textos; na Maxim, a dívida de outro motorista sai do valor. */
    fun read(app: RideApp, texts: List<String>, acceptText: String?): Offer? {
        val o = OfferParser.parse(app, texts, acceptText) ?: return null
        if (app != RideApp.MAXIM) return o
        val debt = OfferParser.maximDebt(texts) ?: return o
        return o.copy(fare = (o.fare - debt).coerceAtLeast(0.0), debt = debt)
    }

    /** Decide, mostra o cartão, aceita e guarda no histórico (já depois da licença). */
    fun handle(offer: Offer, texts: List<String>, accept: AccessibilityNodeInfo?) {
        val sig = offer.signature()
        if (sig == lastSig) return
        lastSig = sig
        val cfg = Store.config(this)
        val d = Policy.decide(offer, cfg) ?: return
        val cost = cfg.car.cost().total
        val paused = cfg.metaPause && cfg.meta > 0 &&
            Summary.todayProfit(Store.summaryRows(this), System.currentTimeMillis(), cost) >= cfg.meta
        val accepting = cfg.autoAccept && d.approved && !offer.negotiable && accept != null && !paused
        if (cfg.showCard) {
            card.show(offer, d, if (d.approved) cfg.cardSecondsApproved else cfg.cardSecondsRejected, accepting,
                if (offer.negotiable) Negotiation.suggest(offer, cfg.negTarget) else null, cfg.car.profit(offer))
        }
        val img = if (cfg.savePrints) offer.app.name.lowercase() + "_" +
            SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) else null
        if (img != null) {
            Store.saveOfferDumpAsync(this, img, texts.joinToString("\n"))
            screenshot(img)
        }
        if (!accepting) {
            Store.addHistory(this, offer, d, when {
                d.approved && paused -> "META BATIDA"
                d.approved -> "APROVADA"
                else -> "REPROVADA"
            }, img)
            return
        }
        main.postDelayed({
            val action = when {
                card.closedByUser -> "FECHADA PELO MOTORISTA"
                accept!!.performAction(AccessibilityNodeInfo.ACTION_CLICK) -> "ACEITA"
                else -> "FALHOU AO ACEITAR"
            }
            Store.addHistory(this, offer, d, action, img)
        }, cfg.acceptDelayMs)
    }

    /** Print da tela (Android 11+) salvo na galeria com o nome do histórico. */
    private fun screenshot(name: String) {
        runCatching {
            takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
                override fun onSuccess(s: ScreenshotResult) {
                    val bmp = runCatching {
                        Bitmap.wrapHardwareBuffer(s.hardwareBuffer, s.colorSpace)?.copy(Bitmap.Config.ARGB_8888, false)
                    }.getOrNull()
                    runCatching { s.hardwareBuffer.close() }
                    if (bmp != null) Thread { Shots.saveImage(this@RideService, bmp, name) }.start()
                }
                override fun onFailure(code: Int) {}
            })
        }
    }

    // ── particulares ────────────────────────────────────────────────────────

    private fun listenParticulares() {
        val db = FirebaseFirestore.getInstance()
        regP = db.collection("pedidos").addSnapshotListener { snap, _ ->
            pedidos = snap?.documents?.map { Particulares.from(it) } ?: return@addSnapshotListener
            // Cartões do particular só com a licença, a mesma das ofertas.
            if (License.canWork(this)) pedidos.filter { it.status == "novo" && shown.add("pedido-" + it.id) }.forEach { newOrder(it) }
            // Corrida ao vivo terminada, paga ou cancelada: some o carro da página.
            live?.let { l ->
                val atual = pedidos.find { it.id == l.id }
                if (atual == null || atual.status == "feito" || atual.status == "cancelado" || atual.pago) {
                    live = null
                    l.sessao?.let { Particulares.clearCar(it) }
                }
            }
            remind()
        }
        regS = db.collection("sessoes").addSnapshotListener { snap, _ ->
            val now = System.currentTimeMillis()
            snap?.documents?.map { Particulares.sessao(it) }?.forEach { s ->
                val p = pedidos.find { it.id == s.pedidoId || (it.sessao != null && it.sessao == s.id) }
                if (s.canceladoAt != null && p != null && p.status != "cancelado" && shown.add("cancel-" + s.id)) {
                    Particulares.cancelledByClient(p.id, s.id)
                    if (License.canWork(this)) part.showCancelled(p.nome, "${p.de} → ${p.para}") {}
                } else if (License.canWork(this) && s.situacao == null && now - s.createdAt < 30 * 60_000L &&
                    shown.add("sessao-" + s.id)) {
                    session(s)
                }
            }
        }
        main.postDelayed(object : Runnable {
            override fun run() { remind(); main.postDelayed(this, 10 * 60_000L) }
        }, 10 * 60_000L)
    }

    private fun newOrder(p: Particulares.Pedido) {
        val cfg = Store.config(this)
        Thread {
            val calc = runCatching { Particulares.calc(p, cfg) }.getOrNull()
            val cost = cfg.car.cost().total
            val profit = calc?.let { c -> if (cost > 0) c.valor - c.km * cost else null }
            main.post {
                part.showOrder(p, calc, profit, onClose = {},
                    onAccept = { acceptFlow(this, p, calc) },
                    onRefuse = {
                        Particulares.refuse(p)
                        Particulares.whatsapp(this, p.fone, Particulares.refuseText(p))
                    })
            }
        }.start()
    }

    /** Minutos até o embarque, da posição do motorista; null se faltar uma das duas. */
    private fun etaTo(lat: Double?, lng: Double?): Int? {
        val pos = Locate.last(this) ?: return null
        if (lat == null || lng == null) return null
        return RouteMath.estimate(pos.first, pos.second, lat, lng).second
    }

    private fun session(s: Particulares.Sessao) {
        part.showSession(s.id, onAnswer = { status, minutes ->
            Particulares.answer(s.id, status)
            val m = minutes ?: if (status == "livre") etaTo(s.deLat, s.deLng) else null
            if (m != null) Particulares.setEta(s.id, m, if (status == "livre") "chego em ~$m min" else "termino em ~$m min")
        }, onClose = {}, onViagem = { Particulares.answer(s.id, "viagem") })
    }

    /** Aceita o pedido: valor, ETA para a página, confirmação no WhatsApp e, se for agora, o carro ao vivo. */
    fun acceptFlow(ctx: Context, p: Particulares.Pedido, calc: Particulares.Calc?) {
        Particulares.accept(p, calc?.valor, calc?.km, calc?.min)
        val eta = etaTo(p.deLat, p.deLng)
        if (eta != null && p.sessao != null) Particulares.setEta(p.sessao, eta, "chego em ~$eta min")
        Particulares.whatsapp(ctx, p.fone, Particulares.confirmText(p, calc?.valor, eta))
        if (p.quando == null) {
            part.showLiveTip()
            live = p
            main.post(object : Runnable {
                override fun run() {
                    val l = live ?: return
                    if (l.id != p.id) return
                    val s = l.sessao ?: return
                    if (License.canWork(this@RideService)) Locate.last(this@RideService)?.let { Particulares.setCar(s, it.first, it.second) }
                    main.postDelayed(this, 30_000L)
                }
            })
        }
    }

    /** A partir das 20h, lembrete de cada corrida aceita de amanhã, uma vez. */
    private fun remind() {
        if (!Store.config(this).partRemind || !License.canWork(this)) return
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 20) return
        val p = pedidos.firstOrNull {
            it.status == "aceito" && !it.lembrado && Particulares.isTomorrow(it) && "lembrete-${it.id}" !in shown
        } ?: return
        shown.add("lembrete-${p.id}")
        part.showReminder(p, onSend = {
            Particulares.whatsapp(this, p.fone, Particulares.reminderText(p))
            Particulares.markReminded(p)
        }, onSkip = { Particulares.markReminded(p) })
    }

    companion object {
        /** O serviço ligado (null quando desligado). */
        @Volatile var instance: RideService? = null
    }
}
