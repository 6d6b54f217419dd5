/*
 * Tests the community serving path end to end, with loopback HTTP servers standing in for the
 * engine and the relay. A ServantRelais pulls a job from the fake relay, and a GenerateurMoteur
 * forwards it to the fake engine. ServantBureau runs it under the scheduler, holds sleep
 * prevention meanwhile and publishes its counters as a state flow. Every server and the bureau
 * register a closer in aFermer, so each test tears down what it started. A second test checks that
 * GenerateurMoteur.ouvrir yields null when the engine lookup throws or the engine answers with an
 * error status.
 */
package fr.dalvevio.bureau.communaute

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fr.dalvevio.bureau.materiel.Profil
import fr.dalvevio.bureau.moteur.AccesMoteur
import fr.dalvevio.bureau.moteur.EchecMoteur
import fr.dalvevio.bureau.systeme.AntiVeille
import fr.dalvevio.bureau.systeme.Sondes
import fr.dalvevio.servant.ServantRelais
import fr.dalvevio.servant.Sessions
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.time.LocalTime
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class ServantBureauTest {
    /**
     * Closers appended in creation order and run in reverse after each test, so the bureau, added
     * last, stops before the servers it calls.
     */
    private val aFermer = mutableListOf<AutoCloseable>()

    @AfterTest
    fun fermer() = aFermer.reversed().forEach { it.close() }

    /** Serveur local sur [chemin] ; [traiter] répond, l'échange est fermé ensuite. */
    private fun serveur(chemin: String, traiter: (HttpExchange) -> Unit): String {
        // Port 0 lets the system pick a free port; the returned base URL reads it back from
        // s.address, so no fixed port is needed.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // e.use closes the exchange once the handler returns, so handlers only send headers
            // and write a body.
            createContext(chemin) { e -> e.use(traiter) }
            start()
        }
        aFermer += AutoCloseable { s.stop(0) }
        return "http://127.0.0.1:${s.address.port}"
    }

    /**
     * The declared length is the size of the encoded bytes, not the character count, so accented
     * text gets a correct Content-Length.
     */
    private fun HttpExchange.repondre(statut: Int, corps: String) {
        val octets = corps.toByteArray()
        sendResponseHeaders(statut, octets.size.toLong())
        responseBody.write(octets)
    }

    private class Veille : AntiVeille {
        @Volatile var tenue = false
        override fun tenir() { tenue = true }
        override fun relacher() { tenue = false }
    }

    private val alias = "omni-lourd-q4"
    /**
     * Server-sent event stream returned by the fake engine: one content delta that names the
     * alias, then a usage chunk with completion_tokens 7, then the [DONE] marker. The relay is
     * later expected to receive this exact text with every alias replaced by "dalvevio".
     */
    private val sse = "data: {\"model\":\"$alias\",\"choices\":[{\"delta\":{\"content\":\"Je suis $alias\"}}]}\n\n" +
        "data: {\"model\":\"$alias\",\"choices\":[],\"usage\":{\"completion_tokens\":7}}\n\ndata: [DONE]\n\n"

    @Test
    fun `un travail du relais est servi par le moteur, alias masque, compte et veille tenue`() {
        val veille = Veille()
        // Le moteur : note la requête, l'autorisation et la veille au moment du service.
        val auMoteur = LinkedBlockingQueue<Triple<JSONObject, String?, Boolean>>()
        val moteur = serveur("/v1/chat/completions") { e ->
            auMoteur.put(Triple(JSONObject(e.requestBody.readBytes().decodeToString()), e.requestHeaders.getFirst("Authorization"), veille.tenue))
            e.repondre(200, sse)
        }
        // Le relais, selon le protocole de ServantRelais : un travail en file, sinon 204 ; les résultats notés.
        val travaux = LinkedBlockingQueue<JSONObject>()
        // A single job with id t1 whose body asks for model "autre"; the engine must still receive
        // the engine alias instead.
        travaux.put(
            JSONObject().put("id", "t1").put(
                "corps",
                JSONObject().put("model", "autre").put("stream", true)
                    .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "Qui es-tu ?"))),
            ),
        )
        val resultats = LinkedBlockingQueue<Pair<String, String>>()
        val relais = serveur("/dalvevio/servant/travail") { e ->
            val corps = e.requestBody.readBytes().decodeToString()
            // A context path matches by prefix, so result posts to /dalvevio/servant/travail/<id>
            // reach this same handler; the exact path test tells job polls from results.
            if (e.requestURI.path == "/dalvevio/servant/travail") {
                // Waits at most 100 ms for a job, then answers 204 with no body (length -1) when
                // the queue is empty.
                val t = travaux.poll(100, TimeUnit.MILLISECONDS)
                if (t == null) e.sendResponseHeaders(204, -1) else e.repondre(200, t.toString())
            } else {
                resultats.put(e.requestURI.path to corps)
                e.sendResponseHeaders(200, -1)
            }
        }

        // Câblage comme le programme : le servant lit la capacité du bureau construit juste après lui.
        lateinit var bureau: ServantBureau
        // The capacite lambda reads the lateinit bureau only when called; a call before bureau is
        // assigned below would throw UninitializedPropertyAccessException.
        val servant = ServantRelais(
            baseUrl = URI(relais),
            sessions = object : Sessions {
                override fun session() = "s1"
                override fun perdue(session: String) {}
            },
            generateur = GenerateurMoteur(moteur = { AccesMoteur("$moteur/v1", "cle-test", alias) }),
            cleAppareil = "app-1",
            capacite = { bureau.capacite(Profil("omni-lourd", 1, gpu = true)) },
            ssl = null,
            journal = {},
        )
        bureau = ServantBureau(
            servant = servant,
            ordonnanceur = Ordonnanceur(1),
            sondes = object : Sondes {
                // Fixed readings keep the decision stable between runs; memoireVive reports 16
                // GiB, as 16 shl 30 bytes.
                override fun etat() = EtatSysteme(true, 100, 600_000, Thermique.NORMAL, LocalTime.NOON)
                override fun memoireVive() = 16L shl 30
            },
            antiVeille = veille,
            reglages = { ReglagesCommunaute(allumee = true, places = 1) },
            periodeMs = 60_000,
            journal = {},
        )
        // Registered after both servers, so the reverse close stops the bureau before them.
        aFermer += AutoCloseable { bureau.arreter() }
        bureau.demarrer()

        // poll returns null after 5 s without an engine call, and !! turns that into a test
        // failure.
        val (requete, auth, tenue) = auMoteur.poll(5, TimeUnit.SECONDS)!!
        assertEquals(alias, requete.getString("model"))
        assertEquals("Bearer cle-test", auth)
        assertTrue(tenue)
        assertEquals("/dalvevio/servant/travail/t1" to sse.replace(alias, "dalvevio"), resultats.poll(5, TimeUnit.SECONDS))
        // Waits on the flow for the state with one job served and none running, rather than
        // reading a value that could still show the job in progress.
        val etat = runBlocking { withTimeout(5000) { bureau.etat.first { it.servisJour == 1 && it.enCours == 0 } } }
        // The final 7 equals completion_tokens in the usage chunk of the stream.
        assertEquals(EtatCommunaute(Decision.Servir, 1, 0, 1, 7), etat)

        // À l'arrêt, plus rien en cours : la veille est relâchée aussitôt.
        bureau.arreter()
        // No job is running at this point, so arreter must release sleep prevention without
        // waiting.
        assertFalse(veille.tenue)
    }

    @Test
    fun `le generateur rend null quand le moteur manque ou refuse`() {
        // A minimal body with one user message is enough to reach the engine lookup.
        val corps = JSONObject().put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "x")))
        assertNull(GenerateurMoteur(moteur = { throw IOException("moteur injoignable") }).ouvrir(corps))
        // An engine that is not ready (motif DELAI) also gives null rather than an exception.
        assertNull(GenerateurMoteur(moteur = { throw EchecMoteur(EchecMoteur.Motif.DELAI, "pas prêt") }).ouvrir(corps))
        // An engine that answers 503 gives null as well, like an unreachable one.
        val occupe = serveur("/v1/chat/completions") { e -> e.repondre(503, "{}") }
        assertNull(GenerateurMoteur(moteur = { AccesMoteur("$occupe/v1", "cle", alias) }).ouvrir(corps))
    }
}
