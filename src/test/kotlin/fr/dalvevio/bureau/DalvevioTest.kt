/*
 * Runs the real Dalvevio end to end, each instance on its own temporary folder, against one fake
 * relay shared by every test. With the per-class lifecycle, `lancerRelais` and `arreterRelais` can
 * be instance methods that run once around all tests, and `relais` lives as long as the class.
 * Each test builds its instance with `dalvevio`, which writes the settings file and takes the
 * folder lock before construction. It then drives the instance through its public API and the
 * local HTTP door. Asynchronous effects are polled with `attendre`, and `arreter` always runs in
 * `finally`.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.moteur.ComparaisonNiveaux
import fr.dalvevio.bureau.moteur.EmplacementMoteur
import fr.dalvevio.coeur.EtatCatalogue
import fr.dalvevio.coeur.MiseAJourBureau
import fr.dalvevio.coeur.Niveau
import fr.dalvevio.stubs.relais.RelaisFactice
import fr.dalvevio.stubs.relais.installerCatalogue
import fr.dalvevio.stubs.relais.installerMisesAJour
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * Le vrai Dalvevio, construit comme par Main sur un dossier temporaire, devant le moteur de
 * remplacement (target/moteur) et le relais de remplacement, lancé à l'adresse que Surefire met
 * dans DALVEVIO_RELAIS, avec la clé de catalogue de test (src/test/resources/relais/).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DalvevioTest {
    /**
     * The fake relay listens on the port of the address given in DALVEVIO_RELAIS, the address the
     * app under test is expected to contact.
     */
    private val relais = RelaisFactice(URI(System.getenv("DALVEVIO_RELAIS")).port)
    private val http = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build()

    /**
     * Runs once per class thanks to PER_CLASS, so the relay is started a single time for every
     * test.
     */
    @BeforeAll
    fun lancerRelais(@TempDir dossier: File) {
        // Copies both catalogue keys from the test resources into the temporary folder handed to
        // `installerCatalogue`; `!!` stops the setup if a resource is missing.
        for (nom in listOf("cle-catalogue.txt", "cle-catalogue-privee.txt")) {
            File(dossier, nom).writeText(javaClass.getResource("/relais/$nom")!!.readText())
        }
        installerCatalogue(relais, dossier)
        // The relay publishes version 1.0.1, which the update test compares with the installed
        // version it fakes as 1.0.0.
        installerMisesAJour(relais, "1.0.1")
        relais.demarrer()
        // Sends the engine lookup to target/moteur; `arreterRelais` clears the property so it does
        // not outlive the class.
        System.setProperty(EmplacementMoteur.PROPRIETE, "target/moteur")
    }

    @AfterAll
    fun arreterRelais() {
        relais.arreter()
        System.clearProperty(EmplacementMoteur.PROPRIETE)
    }

    /** Dalvevio sur [racine], ses réglages écrits d'abord : [port], lancement au démarrage laissé éteint. */
    private fun dalvevio(racine: File, port: Int = portLibre(), vararg reglages: Pair<String, Any>): Dalvevio {
        // The base keys come first and `reglages` is added after them, so a caller's pair with the
        // same key wins (Map.plus keeps the later value). For example, `"autoInstallation" to
        // false` just adds a key.
        File(racine, "reglages.json").writeText(
            JSONObject(mapOf("port" to port, "demarrage" to false, "demarrageInitialise" to true) + reglages).toString(),
        )
        // The test fails here if the lock on the folder cannot be taken; the held lock is passed
        // to the constructor.
        val verrou = VerrouInstance(File(racine, "dalvevio.verrou")).also { assertTrue(it.prendre()) }
        return Dalvevio(racine, verrou, Journal(File(racine, "dalvevio.log")))
    }

    /**
     * Port 0 lets the system pick a free loopback port, which is read and then released for the
     * app to bind.
     */
    private fun portLibre() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    /**
     * Sends a GET unless `corps` is given, in which case it sends a JSON POST; `cle` adds the
     * Bearer header. The builder is changed in place, so the `let` results are not needed.
     */
    private fun appel(port: Int, chemin: String, cle: String? = null, corps: String? = null): HttpResponse<String> {
        val r = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$chemin"))
        cle?.let { r.header("Authorization", "Bearer $it") }
        corps?.let { r.POST(HttpRequest.BodyPublishers.ofString(it)).header("Content-Type", "application/json") }
        return http.send(r.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Checks `condition` every 20 ms and fails with "délai dépassé" once `ms` has passed (60 s by
     * default).
     */
    private fun attendre(ms: Long = 60_000, condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + ms
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < fin, "délai dépassé")
            Thread.sleep(20)
        }
    }

    /** Vrai quand [d] sert le catalogue du relais (celui qu'il embarque nomme un autre hôte). */
    private fun catalogueDuRelais(d: Dalvevio) = d.catalogue.variantes.all { v -> v.fichiers.all { it.url.startsWith(relais.base) } }

    /**
     * The door must open on the port set in the settings, the servant must exist, and a key-less
     * model listing must get 401.
     */
    @Test
    fun demarrerOuvreLaPorteSurLePortRegleEtConstruitLeServant(@TempDir racine: File) {
        val port = portLibre()
        val d = dalvevio(racine, port)
        try {
            d.demarrer {}
            assertEquals(port, d.porte?.port())
            assertNotNull(d.servantBureau)
            assertEquals(401, appel(port, "/v1/models").statusCode())
        } finally {
            d.arreter()
        }
    }

    @Test
    fun installeIlVoitLaVersionPublieeEtAdopteLeCatalogueDuRelais(@TempDir racine: File) {
        // These properties make the instance believe it is installed as version 1.0.0 with
        // resources under target/moteur. They are cleared right after construction so later tests
        // do not see them.
        System.setProperty("jpackage.app-path", File(racine, "Dalvevio.app/Contents/MacOS/Dalvevio").path)
        System.setProperty("jpackage.app-version", "1.0.0")
        System.setProperty("compose.application.resources.dir", "target/moteur")
        val d = try {
            dalvevio(racine, reglages = arrayOf("autoInstallation" to false))
        } finally {
            listOf("jpackage.app-path", "jpackage.app-version", "compose.application.resources.dir").forEach(System::clearProperty)
        }
        try {
            assertNotNull(d.executableMoteur)
            val maj = assertNotNull(d.misesAJour)
            d.demarrer {}
            // The update verdict is read only after the relay's catalogue has been adopted, by
            // which point the instance has had its exchange with the relay.
            attendre { catalogueDuRelais(d) }
            assertEquals("1.0.1", assertIs<MiseAJourBureau.Verdict.Disponible>(maj.dernierVerdict).paquet.version)
        } finally {
            d.arreter()
        }
    }

    @Test
    fun uneAppAutoriseeEstServieParLeMoteurEtComptee(@TempDir racine: File) {
        val port = portLibre()
        val d = dalvevio(racine, port)
        val notifiees = CopyOnWriteArrayList<String>()
        d.surDemandeAcces = { notifiees += it }
        try {
            d.demarrer {}
            // Forces one catalogue round synchronously instead of waiting for the background one.
            runBlocking { d.tourCatalogue() }
            assertTrue(catalogueDuRelais(d))
            d.telecharger()
            // Done means the served variant is installed and the download state has gone back to
            // null.
            attendre { d.installee(d.variante()) && d.telechargement.value == null }

            // Access flow: the request notifies its name, the grant is decided, and the key is
            // fetched. A second fetch must no longer contain that key, so it is handed out only
            // once.
            val id = JSONObject(appel(port, "/dalvevio/acces", corps = """{"nom":"Agent"}""").body()).getString("id")
            assertEquals(listOf("Agent"), notifiees)
            d.demandes.decider(id, true, 30)
            val cle = JSONObject(appel(port, "/dalvevio/acces/$id").body()).getString("cle")
            assertFalse(appel(port, "/dalvevio/acces/$id").body().contains(cle))
            val question = JSONObject().put("model", "dalvevio")
                .put("messages", listOf(JSONObject().put("role", "user").put("content", "bonjour le monde"))).toString()
            val r = appel(port, "/v1/chat/completions", cle, question)
            assertEquals(200, r.statusCode(), r.body())
            assertTrue("bonjour" in r.body())

            val app = d.cles.liste().single()
            // The finished list is filled after the response, hence the wait; the single entry
            // must carry the app id and no error code.
            attendre { d.activite.termines.value.isNotEmpty() }
            assertEquals(app.id to null, d.activite.termines.value.single().let { it.paquet to it.code })
            assertTrue(d.jetonsDuJour(app.id) > 0)
        } finally {
            d.arreter()
        }
    }

    @Test
    fun lesModelesSeTelechargentSeServentSeSupprimentEtSeComparent(@TempDir racine: File) {
        val d = dalvevio(racine)
        try {
            d.demarrer {}
            runBlocking { d.tourCatalogue() }
            assertTrue(catalogueDuRelais(d))
            val servie = d.variante()
            // A light variant different from the served one, so that it can be downloaded, served
            // and deleted on its own.
            val leger = d.catalogue.variantes.first { it.niveau == Niveau.LEGER }
            assertNotEquals(servie.id, leger.id)
            fun fini() = attendre { d.telechargement.value?.enCours != true }

            // Un .part plus long que le fichier : le téléchargeur le refuse, l'erreur s'affiche.
            val premier = leger.fichiers.first()
            d.dossierModeles.mkdirs()
            // A .part file one byte longer than the expected size must make the download fail with
            // "taille inattendue" and put the catalogue in ECHEC.
            File(d.dossierModeles, "${premier.nom}.part").writeBytes(ByteArray(premier.taille.toInt() + 1))
            d.telecharger(leger)
            fini()
            assertTrue("taille inattendue" in assertNotNull(d.telechargement.value?.erreur))
            assertEquals(EtatCatalogue.Etat.ECHEC, d.etatCatalogue().etat)

            // Mis en pause dès les premiers octets reçus (collecte sur le fil du téléchargement) :
            // l'état montre les octets gardés, la reprise va au bout. Par la carte d'une variante,
            // puis par le téléchargement de la variante servie.
            fun enPause(lancer: () -> Unit): EtatTelechargement {
                // With Unconfined, the collector resumes on the thread that emits the state, so
                // the pause lands as soon as the first bytes are reported.
                val pause = CoroutineScope(Dispatchers.Unconfined).launch {
                    d.telechargement.first { it != null && it.enCours && it.recu > 0 }
                    d.suspendreTelechargement()
                }
                lancer()
                fini()
                assertTrue(pause.isCompleted)
                val etat = assertNotNull(d.telechargement.value)
                assertTrue(etat.recu > 0 && etat.recu == d.dejaRecu(d.catalogue.variante(etat.variante)!!))
                return etat
            }
            // After a pause the variant is not installed; calling `telecharger` again resumes it
            // to the end and the state becomes OK.
            enPause { d.telecharger(leger) }
            assertFalse(d.installee(leger))
            d.telecharger(leger)
            attendre { d.installee(leger) && d.telechargement.value == null }
            assertEquals(EtatCatalogue.Etat.OK, d.etatCatalogue().etat)
            // Pausing the served variant leaves no error and puts the catalogue state in
            // EN_ATTENTE.
            assertEquals(null, enPause { d.telecharger() }.erreur)
            assertEquals(EtatCatalogue.Etat.EN_ATTENTE, d.etatCatalogue().etat)
            d.telecharger()
            attendre { d.installee(servie) && d.telechargement.value == null }

            // Servie, elle ne se supprime pas ; remplacée, ses fichiers partent.
            d.changerVariante(leger.id)
            assertEquals(leger.id, d.variante().id)
            d.supprimer(leger)
            assertTrue(d.installee(leger))
            d.changerVariante(servie.id)
            d.supprimer(leger)
            assertEquals(0L, d.dejaRecu(leger))

            // La comparaison télécharge et mesure chaque niveau, puis ne garde que la variante servie.
            d.comparaison.lancer(d.portee)
            attendre(120_000) { !d.comparaison.enCours }
            assertEquals(ComparaisonNiveaux.Etape.Finie(d.catalogue.variantes.size), d.comparaison.etape.value)
            assertEquals(listOf(servie.id), d.catalogue.variantes.filter(d::installee).map { it.id })
        } finally {
            d.arreter()
        }
    }
}
