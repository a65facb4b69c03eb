package com.ralvevan.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ralvevan.app.core.AppProfile
import com.ralvevan.app.core.Car
import com.ralvevan.app.core.CarKind
import com.ralvevan.app.core.Config
import com.ralvevan.app.core.FilterSet
import com.ralvevan.app.core.Mode
import com.ralvevan.app.core.Num
import com.ralvevan.app.core.RideApp
import com.ralvevan.app.core.Summary
import com.ralvevan.app.data.Backup
import com.ralvevan.app.data.Particulares
import com.ralvevan.app.data.Store
import com.ralvevan.app.license.GoogleLogin
import com.ralvevan.app.license.License
import com.ralvevan.app.license.Updates
import com.ralvevan.app.service.RideService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tela principal: primeira abertura (Onboarding), login, licença, termos e atualização
 * obrigatória; liberado, as abas (Painel, Filtros, Histórico, Particulares, Perfil e, para o
 * dono, Motoristas e Vendas) numa página que rola acima da barra de abas.
 */
class MainActivity : AppCompatActivity() {

    lateinit var kit: Kit; private set
    private lateinit var scroll: ScrollView
    private lateinit var page: LinearLayout
    private lateinit var tabBar: LinearLayout
    private var tab = "painel"
    private var openVendas = false
    private var newUser = false
    private var newsShown = false
    private var histWeek = 0            // 0 = hoje, 1 = 7 dias
    private var particulares: ParticularesPanel? = null
    private var drivers: DriversPanel? = null
    private var vendas: VendasPanel? = null
    private val br = Locale("pt", "BR")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kit = Kit(this)
        scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(Palette.bg) }
        page = kit.column(14)
        scroll.addView(page)
        tabBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setBackgroundColor(Palette.tabBar)
            setPadding(kit.dp(4), kit.dp(6), kit.dp(4), kit.dp(8))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Palette.bg)
            addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(tabBar, LinearLayout.LayoutParams(-1, -2))
        })
        openVendas = intent?.getStringExtra("abrir") == "vendas"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getStringExtra("abrir") == "vendas") { openVendas = true; render(true) }
    }

    override fun onStart() {
        super.onStart()
        Updates.refresh(this) { if (!isFinishing) render(false) }
        val st = License.state(this)
        if (st.signedIn) {
            if (System.currentTimeMillis() - st.checkedAt > License.CHECK_EVERY_MS) License.refresh(this) { if (!isFinishing) render(false) }
            Backup.autoSave(this)
        }
        // Desenha (e, ao voltar, os painéis voltam a ouvir o Firestore).
        render(false)
    }

    override fun onStop() {
        stopPanels()
        super.onStop()
    }

    private fun stopPanels() {
        particulares?.stop(); particulares = null
        drivers?.stop(); drivers = null
        vendas?.stop(); vendas = null
    }

    /** Redesenha a tela atual; mantém a rolagem, a não ser que resetScroll. */
    fun render(resetScroll: Boolean) {
        val keepY = scroll.scrollY
        stopPanels()
        page.removeAllViews()
        tabBar.removeAllViews(); tabBar.visibility = View.GONE
        page.setPadding(kit.dp(16), kit.dp(18), kit.dp(16), kit.dp(24))
        val st = License.state(this)
        when {
            !Onboarding.seen(this) -> {
                page.setPadding(0, 0, 0, 0)
                page.addView(Onboarding(this, kit, st.role == License.Role.OWNER) { newUser = true; render(true) }.view(),
                    LinearLayout.LayoutParams(-1, -1))
            }
            !st.signedIn -> signIn()
            !st.allowed -> licence(st)
            License.needsTerms(this) -> terms()
            !License.canWork(this) -> mandatoryUpdate()
            else -> {
                if (openVendas) { openVendas = false; if (st.role == License.Role.OWNER) tab = "vendas" }
                tabs(st.role == License.Role.OWNER)
                page.addView(content(tab))
                if (!newsShown) {
                    newsShown = true
                    Novidades.maybeShow(this, kit, newUser) || Novidades.maybeRemindUpdate(this, kit)
                }
            }
        }
        if (resetScroll) scroll.scrollTo(0, 0)
        else scroll.viewTreeObserver.addOnPreDrawListener(MainActivityKeepScroll(scroll, keepY))
    }

    private fun put(v: View) = kit.put(page, v)

    private fun open(url: String) = runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

    // ── portões ─────────────────────────────────────────────────────────────

    private fun signIn() {
        put(kit.pageTitle("Entrar"))
        put(kit.text("Entre com a sua conta Google para usar o app.", 15f))
        put(kit.note(License.PLATFORMS_TEXT))
        val err = kit.warn("").apply { visibility = View.GONE }
        put(kit.button("Entrar com o Google") {
            GoogleLogin.signIn(this) { e ->
                if (e == null) License.refresh(this) { render(true) }
                else if (e.isNotEmpty()) { err.text = e; err.visibility = View.VISIBLE }
            }
        })
        put(err)
    }

    private fun licence(st: License.State) {
        val code = License.deviceCode(this)
        put(kit.pageTitle("Licença"))
        put(kit.note(st.email ?: ""))
        if (st.role == License.Role.DRIVER && st.status == License.Status.NONE && st.fresh) {
            // Primeiro cadastro deste aparelho: tenta o teste grátis, senão fica aguardando.
            put(kit.text("Cadastre este celular para começar.", 15f, bold = true))
            val nome = input("Seu nome", InputType.TYPE_CLASS_TEXT)
            val fone = input("Seu WhatsApp", InputType.TYPE_CLASS_PHONE)
            put(nome); put(fone)
            val err = kit.warn("").apply { visibility = View.GONE }
            put(kit.button("Enviar cadastro") {
                if (nome.text.isBlank() || fone.text.isBlank()) {
                    err.text = "Preencha o nome e o WhatsApp."; err.visibility = View.VISIBLE; return@button
                }
                License.request(this, nome.text.toString(), fone.text.toString()) { e ->
                    if (e == null) render(true) else { err.text = e; err.visibility = View.VISIBLE }
                }
            })
            put(err)
        } else {
            val (title, body) = when {
                st.role == License.Role.NONE || !st.fresh -> "Conferindo a licença" to
                    "Precisamos conferir a sua licença na internet. Toque em Conferir de novo."
                st.status == License.Status.PEND -> "Aguardando liberação" to
                    "O teste grátis já foi usado neste celular. Peça a liberação ao ${License.OWNER_NAME} ou pague pelo app."
                st.status == License.Status.NO -> "Acesso bloqueado" to
                    "Este celular não está liberado. Fale com o ${License.OWNER_NAME}."
                else -> "Seu acesso venceu" to
                    (if (st.wasTrial) "O teste grátis de ${License.TRIAL_DAYS} dias acabou. " else "Os dias liberados acabaram. ") +
                    "Pague pelo app para continuar."
            }
            put(kit.block(title).apply { kit.put(this, kit.text(body, 15f)) })
        }
        put(kit.block("Código do aparelho").apply {
            kit.put(this, kit.title(code, 26f).apply { setTextIsSelectable(true) })
        })
        put(kit.button("Falar com o ${License.OWNER_NAME} no WhatsApp", false, MainActivityPerfilWhatsapp(this)))
        put(kit.pair(kit.button("Trocar o Gmail", false, MainActivityLicencaGmail(this, code)),
            kit.button("Trocar o telefone", false, MainActivityLicencaTelefone(this, code))))
        put(kit.button("Pagamento") { startActivity(Intent(this, PagamentoActivity::class.java)) })
        put(kit.button("Conferir de novo", false) { License.refresh(this) { render(true) } })
        put(kit.button("Sair da conta", false) { GoogleLogin.signOut(this, MainActivityLicencaRender(this)) })
    }

    private fun terms() {
        put(kit.pageTitle(License.TERMS_TITLE))
        put(kit.text(License.TERMS_TEXT.joinToString("\n\n", transform = MainActivityShowTerms), 14.5f).apply {
            setLineSpacing(0f, 1.15f)
        })
        put(kit.pair(kit.button("Termos de uso", false) { open(License.TERMS_URL) },
            kit.button("Privacidade", false) { open(License.PRIVACY_URL) }))
        val err = kit.warn("").apply { visibility = View.GONE }
        put(kit.button("Li e aceito") {
            License.acceptTerms(this) { e -> if (e == null) render(true) else { err.text = e; err.visibility = View.VISIBLE } }
        })
        put(err)
    }

    private fun mandatoryUpdate() {
        val info = Updates.mandatory(this)
        put(kit.pageTitle("Atualize o app"))
        put(kit.text("Esta versão não funciona mais. Instale a versão ${info?.latestName ?: "nova"} para continuar.", 15f))
        if (!info?.notes.isNullOrBlank()) put(kit.note(info!!.notes))
        put(kit.button("Baixar a atualização") { Updates.openDownload(this) })
    }

    private fun input(hint: String, type: Int) = EditText(this).apply {
        this.hint = hint; inputType = type; setTextColor(Palette.fg); setHintTextColor(Palette.muted)
        background = kit.rounded(Palette.surface2, 10, Palette.line)
        setPadding(kit.dp(12), kit.dp(11), kit.dp(12), kit.dp(11))
    }

    // ── abas ────────────────────────────────────────────────────────────────

    private fun tabs(owner: Boolean) {
        val names = listOf("painel" to "Painel", "filtros" to "Filtros", "historico" to "Histórico",
            "particulares" to "Particulares", "perfil" to "Perfil") +
            (if (owner) listOf("motoristas" to "Motoristas", "vendas" to "Vendas") else emptyList())
        if (names.none { it.first == tab }) tab = "painel"
        tabBar.visibility = View.VISIBLE
        for ((id, label) in names) {
            tabBar.addView(kit.text(label, 11.5f, if (id == tab) Palette.brand else Palette.muted, bold = id == tab).apply {
                gravity = Gravity.CENTER; setPadding(0, kit.dp(10), 0, kit.dp(10)); isClickable = true
                if (id == tab) background = kit.rounded(Palette.alpha(Palette.brand, 30), 10)
                setOnClickListener { if (tab != id) { tab = id; render(true) } }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /** Conteúdo de uma aba (só é chamado depois do portão da licença). */
    fun content(tab: String): View = when (tab) {
        "filtros" -> filtros()
        "historico" -> historico()
        "particulares" -> ParticularesPanel(this, kit, { Store.config(this) }, { f -> Store.save(this, f(Store.config(this))) })
            .also { particulares = it }.view()
        "perfil" -> perfil()
        "motoristas" -> DriversPanel(this, kit).also { drivers = it }.view()
        "vendas" -> VendasPanel(this, kit).also { vendas = it }.view()
        else -> painel()
    }

    private fun cfg() = Store.config(this)
    private fun save(f: (Config) -> Config) = Store.save(this, f(cfg()))

    // ── Painel ──────────────────────────────────────────────────────────────

    private fun painel(): View {
        val col = kit.column(14)
        val cfg = cfg()
        kit.put(col, kit.pageTitle("Painel"))
        kit.put(col, kit.block("Leitor de ofertas").apply {
            kit.put(this, kit.pill(cfg.serviceOn))
            kit.put(this, kit.button(if (cfg.serviceOn) "Parar" else "Ficar online", !cfg.serviceOn) {
                val c = Store.setOnline(this@MainActivity, !cfg.serviceOn)
                Particulares.setOnline(c.serviceOn)
                render(false)
            })
            val on = RideService.instance != null
            kit.put(this, kit.check(if (on) "Acessibilidade ligada" else "Acessibilidade desligada: o app não lê as ofertas", on))
            if (!on) kit.put(this, kit.button("Ligar a acessibilidade", false) {
                runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            })
        })

        val now = System.currentTimeMillis()
        val rows = Store.summaryRows(this)
        val cost = cfg.car.cost().total
        val t = Summary.totals(rows, Summary.startOfDay(now), cost)
        kit.put(col, kit.block("Hoje").apply {
            kit.put(this, kit.pair(stat("${t.rides}", "corridas"), stat("R$ ${Num.money(t.gross)}", "bruto")))
            kit.put(this, kit.pair(stat("${Num.dec(t.km)} km", "rodados"),
                stat(t.profit?.let { "R$ ${Num.money(it)}" } ?: "—", "lucro")))
            if (t.byApp.isNotEmpty()) kit.put(this, kit.text(
                t.byApp.map { it.app to it.gross }.joinToString("\n", transform = MainActivityMetaCardPair), 13f, Palette.muted))
        })

        val profit = Summary.todayProfit(rows, now, cost)
        kit.put(col, kit.block("Meta do dia").apply {
            kit.put(this, kit.field("Lucro que quero no dia", "R$", cfg.meta) { v -> save { it.copy(meta = v) } })
            kit.put(this, kit.toggleRow("Parar de aceitar ao bater a meta", "O cartão continua aparecendo", cfg.metaPause) { on ->
                save { it.copy(metaPause = on) } })
            if (cfg.meta > 0) kit.put(this, kit.text(
                if (profit >= cfg.meta) "Meta batida ✓ · lucro de hoje R$ ${Num.money(profit)}"
                else "Lucro de hoje R$ ${Num.money(profit)} · faltam R$ ${Num.money(cfg.meta - profit)}",
                14f, if (profit >= cfg.meta) Palette.ok else Palette.fg, bold = true))
        })

        val best = Summary.bestHours(rows, now)
        kit.put(col, kit.block("Melhores horários (R$/km)").apply {
            if (best.isEmpty()) kit.put(this, kit.note("Ainda não há ofertas suficientes no histórico para mostrar os melhores horários."))
            best.sortedByDescending { it.perKm }.take(3).forEach {
                kit.put(this, kit.text("${it.label} · R$ ${Num.dec(it.perKm)}/km · ${it.offers} ofertas", 14f))
            }
        })
        return col
    }

    private fun stat(value: String, label: String) = kit.column(2).apply {
        kit.put(this, kit.title(value, 20f))
        kit.put(this, kit.text(label, 12f, Palette.muted))
    }

    // ── Filtros ─────────────────────────────────────────────────────────────

    private fun filtros(): View {
        val col = kit.column(14)
        val cfg = cfg()
        kit.put(col, kit.pageTitle("Filtros"))
        kit.put(col, kit.block("Aceite automático").apply {
            kit.put(this, kit.toggleRow("Aceitar sozinho", "Aceita as ofertas aprovadas pelos filtros", cfg.autoAccept) { on ->
                save { it.copy(autoAccept = on) } })
            kit.put(this, kit.field("Espera antes de aceitar", "ms", cfg.acceptDelayMs.toDouble(), decimals = false) { v ->
                save { it.copy(acceptDelayMs = v.toLong()) } })
        })
        kit.put(col, kit.block("Filtros gerais").apply {
            filterFields(this, cfg.general) { f -> save { it.copy(general = f(it.general)) } }
        })
        for (app in RideApp.entries) {
            val p = cfg.profile(app)
            fun setApp(f: (AppProfile) -> AppProfile) =
                save { it.copy(apps = it.apps + (app to f(it.profile(app)))) }
            kit.put(col, kit.block(app.label).apply {
                kit.put(this, kit.toggleRow("Ler as ofertas", null, p.enabled) { on -> setApp { it.copy(enabled = on) }; render(false) })
                if (!p.enabled) return@apply
                kit.put(this, kit.toggleRow("Aprovar todas", "Ignora os filtros", p.acceptAll) { on -> setApp { it.copy(acceptAll = on) } })
                kit.put(this, kit.toggleRow("Filtros próprios", "No lugar dos filtros gerais", p.useCustom) { on ->
                    setApp { it.copy(useCustom = on) }; render(false) })
                if (p.useCustom) filterFields(this, p.custom) { f -> setApp { it.copy(custom = f(it.custom)) } }
            })
        }
        kit.put(col, kit.block("Cartão e prints").apply {
            kit.put(this, kit.toggleRow("Mostrar o cartão da oferta", null, cfg.showCard) { on -> save { it.copy(showCard = on) } })
            kit.put(this, kit.pair(
                kit.field("Aprovada fica", "s", cfg.cardSecondsApproved.toDouble(), false) { v -> save { it.copy(cardSecondsApproved = v.toInt()) } },
                kit.field("Reprovada fica", "s", cfg.cardSecondsRejected.toDouble(), false) { v -> save { it.copy(cardSecondsRejected = v.toInt()) } }))
            kit.put(this, kit.toggleRow("Salvar os prints das ofertas", "Na galeria, para ver no Histórico", cfg.savePrints) { on ->
                save { it.copy(savePrints = on) } })
            kit.put(this, kit.field("Contra-proposta: R$/km desejado", "R$/km", cfg.negTarget) { v -> save { it.copy(negTarget = v) } })
        })
        kit.put(col, carro(cfg))
        return col
    }

    /** Os seis filtros e o modo (todos / qualquer um) de um FilterSet. */
    private fun filterFields(box: LinearLayout, f: FilterSet, set: ((FilterSet) -> FilterSet) -> Unit) {
        kit.put(box, kit.pair(
            kit.field("Valor da corrida ≥", "R$", f.minFare) { v -> set { it.copy(minFare = v) } },
            kit.field("R$/km ≥", "R$", f.minPerKm) { v -> set { it.copy(minPerKm = v) } }))
        kit.put(box, kit.pair(
            kit.field("Busca até", "km", f.maxPickupKm) { v -> set { it.copy(maxPickupKm = v) } },
            kit.field("R$/hora ≥", "R$", f.minPerHour) { v -> set { it.copy(minPerHour = v) } }))
        kit.put(box, kit.pair(
            kit.field("Viagem até", "km", f.maxTripKm) { v -> set { it.copy(maxTripKm = v) } },
            kit.field("Nota do passageiro ≥", null, f.minRating) { v -> set { it.copy(minRating = v) } }))
        kit.put(box, kit.segmented(listOf("Cumpre todos", "Cumpre qualquer um"), if (f.mode == Mode.ALL) 0 else 1) { i ->
            set(FiltrosMode(i)) })
    }

    private fun carro(cfg: Config): View = kit.block("Carro").apply {
        val car = cfg.car
        fun setCar(f: (Car) -> Car) = save { it.copy(car = f(it.car)) }
        kit.put(this, kit.segmented(listOf("Combustão", "Elétrico"), car.kind.ordinal) { i ->
            setCar { it.copy(kind = CarKind.entries[i]) }; render(false) })
        kit.put(this, if (car.kind == CarKind.COMBUSTAO) kit.pair(
            kit.field("Combustível", "R$/L", car.fuelPrice) { v -> setCar { it.copy(fuelPrice = v) } },
            kit.field("Consumo", "km/L", car.kmPerL) { v -> setCar { it.copy(kmPerL = v) } })
        else kit.pair(
            kit.field("Energia", "R$/kWh", car.kwhPrice) { v -> setCar { it.copy(kwhPrice = v) } },
            kit.field("Consumo", "km/kWh", car.kmPerKwh) { v -> setCar { it.copy(kmPerKwh = v) } }))
        kit.put(this, kit.pair(
            kit.field("Parcela do carro", "R$/mês", car.parcela) { v -> setCar { it.copy(parcela = v) } },
            kit.field("Seguro", "R$/mês", car.seguro) { v -> setCar { it.copy(seguro = v) } }))
        kit.put(this, kit.pair(
            kit.field("IPVA", "R$/ano", car.ipvaAno) { v -> setCar { it.copy(ipvaAno = v) } },
            kit.field("Internet", "R$/mês", car.internet) { v -> setCar { it.copy(internet = v) } }))
        kit.put(this, kit.pair(
            kit.field("Manutenção", "R$/km", car.maintPerKm) { v -> setCar { it.copy(maintPerKm = v) } },
            kit.field("Roda por mês", "km", car.kmMonth, false) { v -> setCar { it.copy(kmMonth = v) } }))
        kit.put(this, kit.pair(
            kit.field("Margem boa", "%", car.marginGood, false) { v -> setCar { it.copy(marginGood = v) } },
            kit.field("Margem ótima", "%", car.marginGreat, false) { v -> setCar { it.copy(marginGreat = v) } }))
        val c = car.cost()
        kit.put(this, kit.text("Custo por km: R$ ${Num.dec(c.total)} (energia ${Num.dec(c.energy)} + manutenção " +
            "${Num.dec(c.maint)} + fixo ${Num.dec(c.fixed)})", 14f, bold = true))
        for (t in car.tiers()) {
            kit.put(this, LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = kit.rounded(Palette.surface2, 10, Palette.line)
                setPadding(kit.dp(12), kit.dp(10), kit.dp(12), kit.dp(10)); isClickable = true
                contentDescription = t.name
                addView(kit.column(2).apply {
                    kit.put(this, kit.text(t.name, 14f, bold = true)); kit.put(this, kit.text(t.sub, 12f, Palette.muted))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(kit.text("R$ ${Num.dec(t.perKm)}/km", 15f, Palette.brand, true))
                // Tocar no nível faz dele o R$/km mínimo dos filtros gerais.
                setOnClickListener {
                    Store.save(this@MainActivity, MainActivityRenderCarTier(t)(cfg()))
                    Toast.makeText(this@MainActivity, "R$/km mínimo: R$ ${Num.dec(t.perKm)}", Toast.LENGTH_SHORT).show()
                    render(false)
                }
            })
        }
        kit.put(this, kit.field("Troca de óleo a cada", "km", car.oleoCada, false) { v -> setCar { it.copy(oleoCada = v) } })
        kit.put(this, kit.text(if (car.oleoFalta <= 0) "Hora de trocar o óleo!" else "Faltam ${Num.int(car.oleoFalta.toLong())} km para a troca de óleo",
            14f, if (car.oleoFalta <= 0) Palette.neg else Palette.fg))
        kit.put(this, kit.button("Troquei o óleo", false) { setCar { it.copy(oleoKm = 0.0) }; render(false) })
    }

    // ── Histórico ───────────────────────────────────────────────────────────

    private fun historico(): View {
        val col = kit.column(12)
        kit.put(col, kit.pageTitle("Histórico"))
        kit.put(col, kit.segmented(listOf("Hoje", "7 dias"), histWeek) { histWeek = it; render(true) })
        val from = Summary.startOfDay(System.currentTimeMillis()) - histWeek * 6 * 86_400_000L
        val list = Store.history(this).filter { it.time >= from }
        if (list.isEmpty()) kit.put(col, kit.note("Nenhuma oferta lida neste período."))
        val fmt = SimpleDateFormat(if (histWeek == 0) "HH:mm" else "dd/MM HH:mm", br)
        for (e in list) {
            val aceita = e.action.startsWith("ACEITA")
            val app = RideApp.entries.find { it.label == e.app }
            val (selo, cor) = when {
                aceita -> "aceita" to Palette.ok
                e.approved -> "aprovada" to Palette.brand
                else -> "reprovada" to Palette.no
            }
            kit.put(col, LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = kit.rounded(Palette.surface, 12, Palette.line)
                setPadding(kit.dp(12), kit.dp(10), kit.dp(12), kit.dp(10))
                if (app != null) addView(AppLook.badge(this@MainActivity, kit, app, 36), LinearLayout.LayoutParams(kit.dp(36), kit.dp(36)))
                addView(kit.column(2).apply {
                    setPadding(kit.dp(10), 0, kit.dp(6), 0)
                    kit.put(this, kit.text("R$ ${Num.money(e.fare)} · ${fmt.format(Date(e.time))}", 15f, bold = true))
                    kit.put(this, kit.text(listOfNotNull(e.app, e.totalKm?.let { "${Num.dec(it)} km" },
                        e.perKm?.let { "R$ ${Num.dec(it)}/km" }, if (e.img != null) "📷 print" else null).joinToString(" · "), 12.5f, Palette.muted))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(kit.badge(selo, cor))
                if (e.img != null) {
                    isClickable = true
                    setOnClickListener {
                        startActivity(Intent(this@MainActivity, PrintActivity::class.java)
                            .putExtra(PrintActivity.EXTRA_NAME, e.img)
                            .putExtra(PrintActivity.EXTRA_TITLE, "${e.app} · R$ ${Num.money(e.fare)}")
                            .putExtra(PrintActivity.EXTRA_BADGE, selo)
                            .putExtra(PrintActivity.EXTRA_COLOR, cor))
                    }
                }
            })
        }
        if (list.isNotEmpty()) kit.put(col, kit.button("Limpar o histórico", false) {
            AlertDialog.Builder(this).setMessage("Apagar todo o histórico de ofertas?")
                .setPositiveButton("Apagar") { _, _ -> Store.clearHistory(this); render(true) }
                .setNegativeButton("Cancelar", null).show()
        })
        return col
    }

    // ── Perfil ──────────────────────────────────────────────────────────────

    private fun perfil(): View {
        val col = kit.column(14)
        val st = License.state(this)
        kit.put(col, kit.pageTitle("Perfil"))
        kit.put(col, kit.block("Conta").apply {
            kit.put(this, kit.text(st.email ?: "—", 15f, bold = true))
            val situacao = when {
                st.role == License.Role.OWNER -> "Dono do app"
                st.status == License.Status.TRIAL -> "Teste grátis"
                else -> "Liberado"
            }
            kit.put(this, kit.text(situacao + if (st.until > 0) " · faltam ${st.daysLeft} dia${if (st.daysLeft == 1) "" else "s"}" else "", 14f))
            kit.put(this, kit.text("Código do aparelho: ${License.deviceCode(this@MainActivity)}", 13f, Palette.muted).apply {
                setTextIsSelectable(true) })
            kit.put(this, kit.button("Pagamento") { startActivity(Intent(this@MainActivity, PagamentoActivity::class.java)) })
            kit.put(this, kit.button("Falar com o ${License.OWNER_NAME} no WhatsApp", false, PerfilWhatsappAction(kit, this@MainActivity)))
        })
        kit.put(col, kit.block("Backup na conta").apply {
            val data = kit.note("Último backup: conferindo…")
            kit.put(this, data)
            Backup.remoteDate { ms ->
                data.text = "Último backup: " + (ms?.let { SimpleDateFormat("dd/MM/yyyy HH:mm", br).format(Date(it)) } ?: "nenhum")
            }
            kit.put(this, kit.pair(
                kit.button("Salvar agora", false) {
                    Backup.save(this@MainActivity) { e ->
                        Toast.makeText(this@MainActivity, e ?: "Backup salvo ✓", Toast.LENGTH_LONG).show()
                        if (e == null) render(false)
                    }
                },
                kit.button("Restaurar", false) {
                    Backup.restore(this@MainActivity) { e ->
                        Toast.makeText(this@MainActivity, e ?: "Backup restaurado ✓", Toast.LENGTH_LONG).show()
                        if (e == null) render(true)
                    }
                }))
        })
        kit.put(col, kit.block("Sobre").apply {
            kit.put(this, kit.button("O que há de novo", false) { Novidades.maybeShow(this@MainActivity, kit, false, force = true) })
            kit.put(this, kit.button("Termos e privacidade", false) {
                AlertDialog.Builder(this@MainActivity).setTitle(License.TERMS_TITLE)
                    .setMessage(License.TERMS_TEXT.joinToString("\n\n", transform = MainActivityShowTerms))
                    .setPositiveButton("Termos completos") { _, _ -> open(License.TERMS_URL) }
                    .setNeutralButton("Privacidade") { _, _ -> open(License.PRIVACY_URL) }
                    .setNegativeButton("Fechar", null).show()
            })
            kit.put(this, kit.note("Versão ${Novidades.NAME}"))
        })
        kit.put(col, kit.button("Sair da conta", false) { GoogleLogin.signOut(this, MainActivityPerfilRender(this)) })
        return col
    }
}
