package fr.dalvevio.bureau.moteur

import fr.dalvevio.bureau.materiel.Profil
import fr.dalvevio.coeur.Fichier
import fr.dalvevio.coeur.Niveau
import fr.dalvevio.coeur.Role
import fr.dalvevio.coeur.Variante
import java.io.File
import java.net.Socket
import java.net.URI
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

/**
 * Le moteur à travers le remplaçant de llama-server (stubs/moteur) et veilleur.sh, que la
 * construction prépare dans target/moteur.
 */
class MoteurBureauTest {
    @TempDir
    lateinit var racine: File
    /**
     * Getters, because racine is injected after construction and a plain initializer would read
     * the lateinit too early.
     */
    private val modeles get() = File(racine, "modeles")
    private val fichierPid get() = File(racine, "moteur.pid")
    private val moteurs = mutableListOf<MoteurBureau>()

    @BeforeTest
    fun dossierMoteur() {
        // Points EmplacementMoteur at target/moteur; moteur() reads the property back as the
        // development folder.
        System.setProperty(EmplacementMoteur.PROPRIETE, "target/moteur")
    }

    @AfterTest
    fun arreter() = moteurs.forEach { it.arreter() }

    /** Le moteur construit comme par Dalvevio, sur l'exécutable trouvé par EmplacementMoteur. */
    private fun moteur(lanceur: Lanceur = LanceurProcessus()): MoteurBureau {
        // assertNotNull fails with the message when no executable is found, and otherwise returns
        // it as non-null.
        val exe = assertNotNull(
            EmplacementMoteur.trouver(
                EmplacementMoteur.dossiers(
                    ressources = System.getProperty("compose.application.resources.dir"),
                    developpement = true,
                    dossierDev = System.getProperty(EmplacementMoteur.PROPRIETE),
                    ici = File(System.getProperty("user.dir")),
                    windows = false,
                ),
                windows = false,
            ),
            "target/moteur absent : il est préparé par la construction Maven",
        )
        // Every engine built here shares racine, so a second engine in the same test sees the
        // first one's pid file.
        return MoteurBureau(modeles, exe, File(racine, "echec-gpu.json"), lanceur, ConfinementMac(), System::currentTimeMillis)
            .also { moteurs += it }
    }

    /**
     * Each file is declared as 4 bytes; installer writes a file of that length, which is exactly
     * what the comparison's installee check tests.
     */
    private fun variante(id: String, niveau: Niveau, vararg noms: String) =
        Variante(id, niveau, listOf(Role.TEXTE), noms.map { Fichier(it, 4, "0".repeat(64), "https://exemple.invalid/$it") })

    private fun installer(v: Variante) {
        modeles.mkdirs()
        v.fichiers.forEach { File(modeles, it.nom).writeBytes(ByteArray(it.taille.toInt())) }
    }

    private val q4 = variante("q4", Niveau.STANDARD, "q4.gguf")

    /**
     * The profile id is the variant id, with 2 and GPU on.
     */
    private fun profil(v: Variante) = Profil(v.id, 2, true)

    /**
     * Takes the pid written before the first space of the first line; get() throws if that process
     * no longer exists.
     */
    private fun veilleurNote(): ProcessHandle =
        ProcessHandle.of(fichierPid.readLines().first().substringBefore(' ').toLong()).get()

    /**
     * Polls every 50 ms until f gives a non-null value, failing after 20 s (20_000_000_000 ns of
     * the monotonic clock).
     */
    private fun <T> attendre(quoi: String, f: () -> T?): T {
        val limite = System.nanoTime() + 20_000_000_000
        while (true) {
            f()?.let { return it }
            check(System.nanoTime() < limite) { "$quoi : délai dépassé" }
            Thread.sleep(50)
        }
    }

    /** Plus rien n'écoute sur le port du moteur. */
    private fun attendreFerme(a: AccesMoteur) = attendre("port toujours ouvert") {
        // A refused connection means nothing listens; a successful one is closed at once and
        // polling goes on.
        true.takeIf { runCatching { Socket("127.0.0.1", URI(a.base).port).close() }.isFailure }
    }

    @Test
    fun accesLanceLeRemplacantSousLeVeilleurPuisLeReutilise() = runBlocking<Unit> {
        installer(q4)
        val m = moteur()
        val a = m.acces(q4, profil(q4))
        // A second acces with the same variant and profile returns the same instance.
        assertSame(a, m.acces(q4, profil(q4)))
        assertEquals("q4", m.charge())
        assertTrue(m.poserQuestion(a))

        // moteur.pid note le veilleur, qui tient le moteur comme enfant.
        val veilleur = veilleurNote()
        assertTrue("veilleur.sh" in veilleur.info().commandLine().get())
        assertTrue(veilleur.children().anyMatch { "MoteurFactice" in it.info().commandLine().orElse("") })

        // Le journal reçoit la sortie du moteur, sans la ligne qui cite l'alias.
        val journal = attendre("journal") { File(racine, "moteur.log").readText().takeIf { "à l'écoute" in it } }
        // Neither the key nor the alias may appear in the log.
        assertFalse(a.cle in journal)
        assertFalse(a.alias in journal)
    }

    @Test
    fun uneCleRefuseeParLeServeurEstUnAutreServeur() = runBlocking<Unit> {
        installer(q4)
        // Le moteur reçoit une autre clé que celle que MoteurBureau présente : il répond 401.
        val m = moteur { c, d, env, j -> LanceurProcessus().lancer(c, d, env + ("LLAMA_API_KEY" to "autre"), j) }
        val e = assertFailsWith<EchecMoteur> { m.acces(q4, profil(q4)) }
        // The failure is AUTRE_SERVEUR, nothing stays loaded and the pid file is removed.
        assertEquals(EchecMoteur.Motif.AUTRE_SERVEUR, e.motif)
        assertNull(m.charge())
        assertFalse(fichierPid.exists())
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun laVeilleArreteLeMoteurAuPremierTourInactif() {
        installer(q4)
        val m = moteur()
        // Access is obtained in real time before runTest, so the engine start does not run under
        // virtual time.
        val a = runBlocking { m.acces(q4, profil(q4)) }
        var actif = true
        runTest {
            val tache = launch { m.tacheVeille { actif } }
            // Advancing just past VEILLE_MS triggers one watch turn without real waiting; the
            // engine is active, so it stays loaded.
            advanceTimeBy(MoteurBureau.VEILLE_MS + 1)
            assertTrue(tache.isActive)
            assertEquals("q4", m.charge())

            // Once inactive, join lets virtual time run until the next turn ends the task after
            // stopping the engine.
            actif = false
            tache.join()
            assertNull(m.charge())
            assertFalse(fichierPid.exists())
        }
        // The process exits in real time, so this waits until the port closes.
        attendreFerme(a)
    }

    @Test
    fun arreterOrphelinTueLeVeilleurNoteEtSonMoteur() = runBlocking<Unit> {
        installer(q4)
        val a = moteur().acces(q4, profil(q4))
        val veilleur = veilleurNote()

        // Une autre instance du programme, au démarrage, sur le même dossier.
        moteur().arreterOrphelin()
        assertFalse(veilleur.isAlive)
        assertFalse(fichierPid.exists())
        // Le moteur, non noté, s'arrête de lui-même avec son veilleur.
        attendreFerme(a)
    }

    @Test
    fun uneMesureDonneLesDebits() = runBlocking<Unit> {
        installer(q4)
        // One measurement must give read and write throughput and first-token latency.
        val t = MesureNiveau.mesurer(moteur().acces(q4, profil(q4)))
        assertNotNull(t.lectureJetonsS)
        assertNotNull(t.ecritureJetonsS)
        assertNotNull(t.premierJetonMs)
    }

    @Test
    fun laComparaisonMesureChaqueNiveauEtNEffaceQueSesTelechargements() = runBlocking<Unit> {
        // Both variants share mmproj-commun.gguf, and only standard is installed at the start.
        val leger = variante("leger", Niveau.LEGER, "leger.gguf", "mmproj-commun.gguf")
        val standard = variante("standard", Niveau.STANDARD, "standard.gguf", "mmproj-commun.gguf")
        installer(standard)
        val m = moteur()
        val mesurees = mutableListOf<String>()
        var effaces = emptySet<String>()
        // installee compares file sizes; telecharger installs and reports full progress; mesurer
        // and effacer record what they were given.
        val cmp = ComparaisonNiveaux(
            variantes = { listOf(standard, leger) },
            installee = { v -> v.fichiers.all { File(modeles, it.nom).length() == it.taille } },
            servie = { standard },
            telecharger = { v, progres, _ -> installer(v); progres(v.taille, v.taille) },
            mesurer = { v -> MesureNiveau.mesurer(m.acces(v, profil(v))); mesurees += v.id },
            effacer = { noms -> effaces = noms; noms.forEach { File(modeles, it).delete() } },
        )
        // coroutineScope returns only once every coroutine that lancer started in it has finished.
        coroutineScope { cmp.lancer(this) }

        // Two levels measured, leger first; only leger.gguf is erased, while the shared file stays
        // for the served standard variant.
        assertEquals(ComparaisonNiveaux.Etape.Finie(2), cmp.etape.value)
        assertEquals(listOf("leger", "standard"), mesurees)
        assertEquals(setOf("leger.gguf"), effaces)
        assertTrue(File(modeles, "mmproj-commun.gguf").isFile)
    }
}
