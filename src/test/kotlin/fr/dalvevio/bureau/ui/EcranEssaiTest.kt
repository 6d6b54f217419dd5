/*
 * Drives the trial screen's functions end to end on a real Dalvevio, with the substitute engine
 * under target/moteur and a fake relay on the port taken from DALVEVIO_RELAIS. The relay is given
 * catalogue keys, an account, a servant and a trial before it starts. Dalvevio then fetches the
 * catalogue and downloads its variant, and the test polls until that variant is installed.
 * Questions go through envoyer to the local engine, through ClientEssai.parler for speech, and
 * through demanderCommunaute to a ServantRelais answering on its own thread. The finally block
 * stops the servant, Dalvevio and the relay in that order, then clears the engine property.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.Journal
import fr.dalvevio.bureau.VerrouInstance
import fr.dalvevio.bureau.moteur.EmplacementMoteur
import fr.dalvevio.servant.Capacite
import fr.dalvevio.servant.Generateur
import fr.dalvevio.servant.ServantRelais
import fr.dalvevio.servant.Sessions
import fr.dalvevio.stubs.relais.RelaisFactice
import fr.dalvevio.stubs.relais.installerCatalogue
import fr.dalvevio.stubs.relais.installerCompte
import fr.dalvevio.stubs.relais.installerEssai
import fr.dalvevio.stubs.relais.installerServant
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.LinkedBlockingDeque
import javax.sound.sampled.AudioSystem
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.io.TempDir

/**
 * L'essai tel que l'écran le mène, sur un vrai Dalvevio construit comme dans DalvevioTest, devant
 * le moteur de remplacement et le relais de remplacement à l'adresse de DALVEVIO_RELAIS (les classes
 * de test passent l'une après l'autre : un seul relais à la fois sur ce port).
 */
class EcranEssaiTest {
    @Test
    fun `deux questions au moteur, la vide refusée, une réponse dite, puis la question à la communauté`(@TempDir racine: File, @TempDir cles: File) {
        // Puts both key files from the test resources into cles, the folder handed to
        // installerCatalogue below; the !! fails the test at once if a resource is not found.
        for (nom in listOf("cle-catalogue.txt", "cle-catalogue-privee.txt")) {
            File(cles, nom).writeText(javaClass.getResource("/relais/$nom")!!.readText())
        }
        // Only the port of the DALVEVIO_RELAIS address is used, so the fake relay listens where
        // Dalvevio will look for it.
        val relais = RelaisFactice(URI(System.getenv("DALVEVIO_RELAIS")).port)
        installerCatalogue(relais, cles)
        val comptes = installerCompte(relais)
        // installerServant's result feeds installerEssai, so the servant part is set up before the
        // trial part.
        installerEssai(relais, installerServant(relais))
        relais.demarrer()
        // Points EmplacementMoteur at the substitute engine; the finally block clears this system
        // property so later test classes do not inherit it.
        System.setProperty(EmplacementMoteur.PROPRIETE, "target/moteur")
        // Binding port 0 on loopback makes the system choose a free port; use closes the socket at
        // once, and only the number is kept for Dalvevio's settings.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // The settings file must exist before Dalvevio is built: it sets the free port, with
        // demarrage false and demarrageInitialise true.
        File(racine, "reglages.json").writeText("""{"port":$port,"demarrage":false,"demarrageInitialise":true}""")
        // prendre must return true on this fresh folder; the held lock is then passed to Dalvevio.
        val verrou = VerrouInstance(File(racine, "dalvevio.verrou")).also { assertTrue(it.prendre()) }
        val d = Dalvevio(racine, verrou, Journal(File(racine, "dalvevio.log")))
        // Le servant d'un autre ordinateur : il répond la question en deux morceaux.
        relais.sessions["session-servant"] = "servant"
        // The servant uses the fixed session "session-servant", which the line above registers on
        // the relay for the login "servant".
        val servant = ServantRelais(
            URI(relais.base),
            object : Sessions {
                override fun session() = "session-servant"
                override fun perdue(session: String) {}
            },
            object : Generateur {
                // Builds an SSE body from two chunks, "Réponse : " and the question, each as a
                // data line carrying choices[0].delta.content, then data: [DONE]; for "Bonjour"
                // the joined text is "Réponse : Bonjour".
                override fun ouvrir(corps: JSONObject): ByteArrayInputStream {
                    val q = corps.getJSONArray("messages").getJSONObject(0).getString("content")
                    val sse = listOf("Réponse : ", q).joinToString("") { "data: " + JSONObject().put("choices", listOf(mapOf("delta" to mapOf("content" to it)))) + "\n\n" }
                    return ByteArrayInputStream("${sse}data: [DONE]\n\n".toByteArray())
                }
            },
            "poste-servant", { Capacite("omni", 10, 1) }, null, {},
        )
        try {
            d.demarrer {}
            runBlocking { d.tourCatalogue() }
            d.telecharger()
            // Polls every 20 ms for at most 60 s until the chosen variant is installed and
            // telechargement is back to null.
            val fin = System.currentTimeMillis() + 60_000
            while (!(d.installee(d.variante()) && d.telechargement.value == null)) {
                assertTrue(System.currentTimeMillis() < fin, "téléchargement trop long")
                Thread.sleep(20)
            }
            val v = d.variante()
            val messages = mutableStateListOf<MessageEssai>()
            val saisie = mutableStateOf("")
            val image = mutableStateOf<Pair<String, String>?>(null)
            val occupe = mutableStateOf(false)
            val erreur = mutableStateOf<String?>(null)
            val recharge = mutableStateOf(false)
            // runBlocking attend les coroutines lancées dans sa portée : la réponse est là au retour.
            fun envoyer(texte: String) = runBlocking { saisie.value = texte; envoyer(messages, this, v, saisie, image, occupe, erreur, d, recharge) }
            fun communaute(texte: String) = runBlocking { saisie.value = texte; demanderCommunaute(d, messages, this, saisie, occupe, erreur) }

            envoyer("bonjour le monde")
            envoyer("et encore")
            assertNull(erreur.value)
            // Le moteur de remplacement répète les mots de la dernière question.
            assertEquals(listOf("user", "assistant", "user", "assistant"), messages.map { it.role })
            assertTrue(messages[1].texte.startsWith("bonjour le monde") && messages[3].texte.startsWith("et encore"))
            assertTrue(messages[3].mesure!!.contains("jetons lus"))
            // A blank question to the engine and an empty one to the community add no message: the
            // list stays at four.
            envoyer("   ")
            communaute("")
            assertEquals(4, messages.size)

            // Asks the engine to speak the last answer; the returned bytes must parse as audio
            // with more than zero frames.
            val wav = ClientEssai.parler(runBlocking { d.accesMoteur(v) }, messages[3].texte)
            assertTrue(AudioSystem.getAudioInputStream(ByteArrayInputStream(wav)).frameLength > 0)

            // Sans compte, la question reste et l'erreur le dit ; lié, un servant répond.
            communaute("Qui es-tu ?")
            assertEquals("Aucun compte connecté.", erreur.value)
            assertEquals("Qui es-tu ?", messages.last().texte)
            // The link code comes from the fake relay's account for the name "essai"; getOrThrow
            // fails the test if linking fails.
            d.compte.lierParCode(comptes.codeLiaison("essai")).getOrThrow()
            // The loop runs on a daemon thread, so it cannot keep the JVM alive if arreter is
            // never reached.
            Thread { servant.boucle() }.apply { isDaemon = true; start() }
            servant.permettre(1)
            communaute("Bonjour")
            assertNull(erreur.value)
            // A community answer carries the label "Communauté Dalvevio" as its mesure instead of
            // token figures.
            assertEquals(MessageEssai("assistant", "Réponse : Bonjour", mesure = "Communauté Dalvevio"), messages.last())

            // Une portée qui passe ses tâches à rebours : les deux morceaux du flux, encore en file,
            // passent après la réponse finale, qui doit rester avec son étiquette.
            val taches = LinkedBlockingDeque<Runnable>()
            // Each dispatched task is pushed to the head of the deque, so take always runs the
            // newest task first.
            val aRebours = CoroutineScope(object : CoroutineDispatcher() {
                override fun dispatch(context: CoroutineContext, block: Runnable) = taches.putFirst(block)
            })
            saisie.value = "Encore"
            demanderCommunaute(d, messages, aRebours, saisie, occupe, erreur)
            // Runs the first dispatched task, which starts the community request.
            taches.take().run()
            val fin2 = System.currentTimeMillis() + 10_000
            // Waits up to 10 s until three tasks are queued, then runs them newest first, so the
            // chunks land after the final answer.
            while (taches.size < 3) { assertTrue(System.currentTimeMillis() < fin2); Thread.sleep(10) }
            while (taches.isNotEmpty()) taches.take().run()
            assertEquals(MessageEssai("assistant", "Réponse : Encore", mesure = "Communauté Dalvevio"), messages.last())
        } finally {
            // Teardown runs even when an assertion fails, so the relay port and the engine
            // property are freed for the next class.
            servant.arreter()
            d.arreter()
            relais.arreter()
            System.clearProperty(EmplacementMoteur.PROPRIETE)
        }
    }
}
