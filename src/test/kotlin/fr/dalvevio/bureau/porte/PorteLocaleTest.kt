package fr.dalvevio.bureau.porte

import fr.dalvevio.bureau.activite.Timings
import fr.dalvevio.bureau.communaute.Ordonnanceur
import fr.dalvevio.bureau.materiel.Profil
import fr.dalvevio.bureau.moteur.ConfinementMac
import fr.dalvevio.bureau.moteur.EmplacementMoteur
import fr.dalvevio.bureau.moteur.LanceurProcessus
import fr.dalvevio.bureau.moteur.MoteurBureau
import fr.dalvevio.coeur.Fichier
import fr.dalvevio.coeur.Niveau
import fr.dalvevio.coeur.Role
import fr.dalvevio.coeur.Usage
import fr.dalvevio.coeur.Variante
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * La porte locale construite comme par Dalvevio, devant le remplaçant du moteur (stubs/moteur)
 * lancé par MoteurBureau depuis target/moteur, préparé par la construction. Un seul moteur pour
 * toute la classe.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PorteLocaleTest {
    /**
     * A 4-byte file, matching the file ouvrir writes into the models folder.
     */
    private val q4 = Variante("q4", Niveau.STANDARD, listOf(Role.TEXTE), listOf(Fichier("q4.gguf", 4, "0".repeat(64), "https://exemple.invalid/q4.gguf")))
    private val profil = Profil("q4", 2, true)
    private lateinit var moteur: MoteurBureau
    private lateinit var cles: ClesApps
    private lateinit var demandes: DemandesAcces
    private lateinit var porte: PorteLocale
    /**
     * Thread-safe lists, because the callbacks and the test's reads may run on different threads.
     */
    private val notifiees = CopyOnWriteArrayList<Pair<String, String>>()
    private val suivies = CopyOnWriteArrayList<Triple<Int, Usage?, Timings?>>()
    /**
     * NO_PROXY keeps loopback calls away from any system proxy.
     */
    private val http = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build()

    @BeforeAll
    fun ouvrir(@TempDir racine: File) {
        // Same search as in MoteurBureauTest: no resources folder, development on, target/moteur,
        // current folder, not Windows.
        val exe = assertNotNull(
            EmplacementMoteur.trouver(EmplacementMoteur.dossiers(null, true, "target/moteur", File(System.getProperty("user.dir")), false), false),
            "target/moteur absent : il est préparé par la construction Maven",
        )
        val modeles = File(racine, "modeles").apply { mkdirs() }
        File(modeles, "q4.gguf").writeBytes(ByteArray(4))
        moteur = MoteurBureau(modeles, exe, File(racine, "echec-gpu.json"), LanceurProcessus(), ConfinementMac(), System::currentTimeMillis)
        cles = ClesApps(File(racine, "apps.json"))
        demandes = DemandesAcces(System::currentTimeMillis, cles)
        porte = PorteLocale(
            port = 0,
            moteur = { moteur.acces(q4, profil) },
            ordonnanceur = Ordonnanceur(2),
            cles = cles,
            demandes = demandes,
            notifier = { id, nom -> notifiees += id to nom },
            originesPermises = { setOf("https://permise.exemple") },
            suivi = object : SuiviPorte {
                // Every request gets id 1; fin records status, usage and timings for the streaming
                // test.
                override fun debut(app: CleApp, chemin: String): Long = 1
                override fun fin(id: Long, statut: Int, usage: Usage?, timings: Timings?) { suivies += Triple(statut, usage, timings) }
            },
        )
        porte.demarrer()
    }

    @AfterAll
    fun fermer() {
        // The gateway stops before the engine it forwards to.
        porte.arreter()
        moteur.arreter()
    }

    /**
     * A GET unless a body is given; the key travels as a Bearer token and the origin as an Origin
     * header.
     */
    private fun appel(chemin: String, cle: String? = null, corps: String? = null, origine: String? = null): HttpResponse<String> {
        val r = HttpRequest.newBuilder(URI("http://127.0.0.1:${porte.port()}$chemin"))
        cle?.let { r.header("Authorization", "Bearer $it") }
        origine?.let { r.header("Origin", it) }
        if (corps != null) r.POST(HttpRequest.BodyPublishers.ofString(corps)).header("Content-Type", "application/json")
        return http.send(r.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Asks for gpt-4, yet the answer must name dalvevio.
     */
    private fun question(flux: Boolean = false) =
        JSONObject().put("model", "gpt-4").put("stream", flux)
            .put("messages", listOf(JSONObject().put("role", "user").put("content", "bonjour le monde"))).toString()

    /**
     * Reads error.code from a JSON error body.
     */
    private fun code(r: HttpResponse<String>) = JSONObject(r.body()).getJSONObject("error").getString("code")

    /**
     * acces returns the running engine's access, so this is the alias that must never leak.
     */
    private val alias get() = runBlocking { moteur.acces(q4, profil) }.alias

    @Test
    fun uneCleValideAtteintLeMoteurUneFausseOuUneRetireeNon() {
        // The second argument of creer is the app's limit: with 1, as in laLimiteDeLAppRepond429,
        // the second call is refused.
        val (app, clair) = cles.creer("Outil", 30)
        val r = appel("/v1/chat/completions", clair, question())
        assertEquals(200, r.statusCode(), r.body())
        assertEquals("dalvevio", JSONObject(r.body()).getString("model"))
        assertTrue("bonjour" in r.body())
        assertFalse(alias in r.body())

        val faux = appel("/v1/chat/completions", "lk_faux", question())
        // An unknown key gives 401 ACCES_REQUIS, while a removed key gives 403.
        assertEquals(401 to "ACCES_REQUIS", faux.statusCode() to code(faux))
        cles.retirer(app.id)
        assertEquals(403, appel("/v1/chat/completions", clair, question()).statusCode())
    }

    @Test
    fun uneDemandeAccepteeDonneSaCleUneSeuleFois() {
        // An access request without a key is accepted for decision with 202 and an id, and the
        // notifier gets the id and name.
        val r = appel("/dalvevio/acces", corps = """{"nom":"Agent"}""")
        assertEquals(202, r.statusCode())
        val id = JSONObject(r.body()).getString("id")
        assertTrue(id to "Agent" in notifiees)

        demandes.decider(id, true, 30)
        // The first read after acceptance gives ACCEPTEE with the key, and the next gives EXPIREE,
        // so the key is handed out once.
        val acceptee = JSONObject(appel("/dalvevio/acces/$id").body())
        assertEquals("ACCEPTEE", acceptee.getString("etat"))
        assertEquals("EXPIREE", JSONObject(appel("/dalvevio/acces/$id").body()).getString("etat"))
        val modeles = appel("/v1/models", acceptee.getString("cle"))
        assertEquals(200, modeles.statusCode())
        // The model list shows only the public name dalvevio as its first entry.
        assertEquals("dalvevio", JSONObject(modeles.body()).getJSONArray("data").getJSONObject(0).getString("id"))
    }

    @Test
    fun laLimiteDeLAppRepond429() {
        val (_, clair) = cles.creer("Pressée", 1)
        // With a limit of 1, the second call gets 429 LIMITE_ATTEINTE with Retry-After 60.
        assertEquals(200, appel("/v1/chat/completions", clair, question()).statusCode())
        val r = appel("/v1/chat/completions", clair, question())
        assertEquals(429 to "LIMITE_ATTEINTE", r.statusCode() to code(r))
        assertEquals("60", r.headers().firstValue("Retry-After").orElse(null))
    }

    @Test
    fun seuleUneOriginePermisePasse() {
        val (_, clair) = cles.creer("Extension", 30)
        // A valid key is still refused with 403 ACCES_REFUSE from an origin outside the allowed
        // set.
        val r = appel("/v1/models", clair, origine = "https://autre.exemple")
        assertEquals(403 to "ACCES_REFUSE", r.statusCode() to code(r))
        assertEquals(200, appel("/v1/models", clair, origine = "https://permise.exemple").statusCode())
    }

    @Test
    fun unFluxTraverseEtLeSuiviRecoitLUsage() {
        val (_, clair) = cles.creer("Flux", 30)
        // The list is shared by every test of the class, so it is cleared for single() to see only
        // this call.
        suivies.clear()
        val r = appel("/v1/chat/completions", clair, question(flux = true))
        assertEquals(200, r.statusCode())
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/event-stream"))
        // More than two data lines must arrive, ending with the [DONE] marker.
        val donnees = r.body().lines().filter { it.startsWith("data:") }
        assertTrue(donnees.size > 2)
        assertEquals("data: [DONE]", donnees.last())
        assertTrue("dalvevio" in r.body())
        assertFalse(alias in r.body())

        // Exactly one tracked request, ended with 200 and a positive output token count.
        val (statut, usage, timings) = suivies.single()
        assertEquals(200, statut)
        assertTrue(assertNotNull(usage).sortie > 0)
        assertNotNull(timings)
    }
}
