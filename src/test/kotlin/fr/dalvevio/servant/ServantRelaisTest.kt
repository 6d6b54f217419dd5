/*
 * Tests ServantRelais against an in-process relay. The servant loop asks /dalvevio/servant/travail
 * for work with its session and capacity, and passes the job body to a Generateur. It then posts
 * the stream back under the job's own path and reports the end through surFin. Other cases cover
 * holding back requests when no place is open, the 401 that marks the session lost, a refusing
 * generator, and Nettoyage filtering a request body. demarrer registers the relay, then a closer
 * for the servant, and fermer closes them in reverse, so the servant stops and its thread joins
 * before the relay goes away.
 */
package fr.dalvevio.servant

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject

class ServantRelaisTest {
    /** Relais de test : chaque demande reçue est notée ; un travail en file est servi, sinon 204 après 100 ms. */
    private class Relais(private val statutDemande: Int = 200) : AutoCloseable {
        /**
         * Jobs to serve, at most one per work request.
         */
        val travaux = LinkedBlockingQueue<JSONObject>()
        /**
         * Each work request with its Authorization header and the JSON the servant announced.
         */
        val demandes = LinkedBlockingQueue<Pair<String?, JSONObject>>()
        /**
         * Posts to any other path, as path, Authorization and body, such as
         * /dalvevio/servant/travail/t1 with the SSE text.
         */
        val resultats = LinkedBlockingQueue<Triple<String, String?, String>>()
        /**
         * A cached pool lets a work request waiting in poll run alongside a result post.
         */
        private val fils = Executors.newCachedThreadPool()
        private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = fils
            createContext("/dalvevio/servant/travail") { e -> traiter(e) }
            start()
        }
        val adresse = URI("http://127.0.0.1:${serveur.address.port}/")

        private fun traiter(e: HttpExchange) {
            val corps = e.requestBody.readBytes().decodeToString()
            val auth = e.requestHeaders.getFirst("Authorization")
            if (e.requestURI.path == "/dalvevio/servant/travail") {
                demandes.put(auth to JSONObject(corps))
                // Waits up to 100 ms for a job, and only when statutDemande is 200; otherwise no
                // job is served and that status is returned.
                val t = if (statutDemande == 200) travaux.poll(100, TimeUnit.MILLISECONDS) else null
                if (t == null) {
                    // A length of -1 sends headers with no body: 204 when no job came, or the
                    // configured status.
                    e.sendResponseHeaders(if (statutDemande == 200) 204 else statutDemande, -1)
                } else {
                    val octets = t.toString().toByteArray()
                    e.sendResponseHeaders(200, octets.size.toLong())
                    e.responseBody.write(octets)
                }
            } else {
                // The context matches by prefix, so job paths like .../t1 or .../t2/echec reach
                // this branch.
                resultats.put(Triple(e.requestURI.path, auth, corps))
                e.sendResponseHeaders(200, -1)
            }
            e.close()
        }

        /**
         * shutdownNow interrupts a handler still blocked in poll.
         */
        override fun close() {
            serveur.stop(0)
            fils.shutdownNow()
        }
    }

    private class SessionsTest : Sessions {
        val perdues = LinkedBlockingQueue<String>()
        /**
         * The session is always "s1", so requests must carry "Bearer s1".
         */
        override fun session() = "s1"
        override fun perdue(session: String) = perdues.put(session)
    }

    private val aFermer = mutableListOf<AutoCloseable>()

    @AfterTest
    fun fermer() = aFermer.reversed().forEach { it.close() }

    private fun demarrer(relais: Relais, sessions: Sessions, generateur: Generateur): ServantRelais {
        val servant = ServantRelais(
            baseUrl = relais.adresse, sessions = sessions, generateur = generateur, cleAppareil = "app-1",
            capacite = { Capacite(variante = "omni-leger", debit = 12, places = 2) }, ssl = null, journal = {},
        )
        val fil = Thread { servant.boucle() }.apply { isDaemon = true; start() }
        aFermer += relais
        // Fails the test if arreter does not end the loop within 5 s.
        aFermer += AutoCloseable { servant.arreter(); fil.join(5000); assertFalse(fil.isAlive) }
        return servant
    }

    /**
     * The job holds an id and a chat body with stream true and one user message.
     */
    private fun travail(id: String) = JSONObject().put("id", id).put(
        "corps",
        JSONObject().put("stream", true)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "Bonjour"))),
    )

    /**
     * One content chunk, then a usage chunk with completion_tokens 7, then [DONE].
     */
    private val sse = "data: {\"choices\":[{\"delta\":{\"content\":\"Salut\"}}]}\n\n" +
        "data: {\"choices\":[],\"usage\":{\"prompt_tokens\":4,\"completion_tokens\":7}}\n\ndata: [DONE]\n\n"

    @Test
    fun `un travail est demande avec la session, produit, renvoye en flux et rapporte`() {
        val relais = Relais()
        relais.travaux.put(travail("t1"))
        val recus = LinkedBlockingQueue<JSONObject>()
        val fins = LinkedBlockingQueue<Pair<FinTravail, Int>>()
        // lateinit lets the surFin callback read the servant that demarrer returns.
        lateinit var servant: ServantRelais
        servant = demarrer(relais, SessionsTest(), object : Generateur {
            override fun ouvrir(corps: JSONObject): InputStream {
                recus.put(corps)
                return ByteArrayInputStream(sse.toByteArray())
            }
        })
        // Records enCours as seen from inside the callback.
        servant.surFin { fins.put(it to servant.enCours) }
        servant.permettre(2)

        // The announce carries appareil from cleAppareil, and variante, debit and places from the
        // capacity lambda.
        val (auth, annonce) = relais.demandes.poll(5, TimeUnit.SECONDS)!!
        assertEquals("Bearer s1", auth)
        assertEquals("app-1", annonce.getString("appareil"))
        assertEquals("omni-leger", annonce.getString("variante"))
        assertEquals(12, annonce.getInt("debit"))
        assertEquals(2, annonce.getInt("places"))
        assertEquals("Bonjour", recus.poll(5, TimeUnit.SECONDS)!!.getJSONArray("messages").getJSONObject(0).getString("content"))
        // The SSE stream is posted unchanged to the job's own path, under the same session.
        assertEquals(Triple("/dalvevio/servant/travail/t1", "Bearer s1", sse), relais.resultats.poll(5, TimeUnit.SECONDS))
        val (fin, enCours) = fins.poll(5, TimeUnit.SECONDS)!!
        assertTrue(fin.ok)
        // jetons equals completion_tokens from the usage chunk: 7.
        assertEquals(7, fin.jetons)
        // The job still counts while its callbacks run, as ServantBureau expects.
        assertEquals(1, enCours)
    }

    @Test
    fun `aucune demande sans place, et pas plus de travaux que de places`() {
        val relais = Relais()
        val entre = CountDownLatch(1)
        val libere = CountDownLatch(1)
        val servant = demarrer(relais, SessionsTest(), object : Generateur {
            override fun ouvrir(corps: JSONObject): InputStream {
                entre.countDown()
                libere.await(10, TimeUnit.SECONDS)
                return ByteArrayInputStream(sse.toByteArray())
            }
        })
        servant.permettre(0)
        // With zero places, no work request reaches the relay within 300 ms.
        assertNull(relais.demandes.poll(300, TimeUnit.MILLISECONDS))

        relais.travaux.put(travail("t1"))
        servant.permettre(1)
        // The generator has entered and is blocked, so the only place is taken.
        assertTrue(entre.await(5, TimeUnit.SECONDS))
        assertEquals(1, servant.enCours)
        relais.demandes.clear()
        // Earlier requests are cleared; none follows while the one place stays busy.
        assertNull(relais.demandes.poll(300, TimeUnit.MILLISECONDS))

        libere.countDown()
        assertNotNull(relais.resultats.poll(5, TimeUnit.SECONDS))
        // Once the job's result is posted, the place is free again and a new work request follows.
        assertNotNull(relais.demandes.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun `un 401 declare la session perdue`() {
        val sessions = SessionsTest()
        // Every work request gets 401, and the servant passes session s1 to perdue.
        val servant = demarrer(Relais(statutDemande = 401), sessions, object : Generateur {
            override fun ouvrir(corps: JSONObject): InputStream? = null
        })
        servant.permettre(1)
        assertEquals("s1", sessions.perdues.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun `un generateur qui refuse signale l'echec au relais et rapporte ok faux`() {
        val relais = Relais()
        relais.travaux.put(travail("t2"))
        val fin = CompletableFuture<FinTravail>()
        val servant = demarrer(relais, SessionsTest(), object : Generateur {
            override fun ouvrir(corps: JSONObject): InputStream? = null
        })
        servant.surFin { fin.complete(it) }
        servant.permettre(1)
        val (chemin, _, corps) = relais.resultats.poll(5, TimeUnit.SECONDS)!!
        // A null stream is reported on the job's /echec path with an erreur object holding a
        // message.
        assertEquals("/dalvevio/servant/travail/t2/echec", chemin)
        assertTrue(JSONObject(corps).getJSONObject("erreur").has("message"))
        assertFalse(fin.get(5, TimeUnit.SECONDS).ok)
    }

    @Test
    fun `le nettoyage garde les champs permis, borne max_tokens et refuse sans messages`() {
        val messages = JSONArray().put(JSONObject().put("role", "user").put("content", "x"))
        val propre = Nettoyage.nettoyer(
            JSONObject().put("messages", messages).put("max_tokens", 5000).put("temperature", 0.2)
                .put("model", "autre").put("tools", JSONArray()),
            1024,
        )!!
        // Only messages, max_tokens and temperature survive; model and tools are dropped, and 5000
        // is capped to 1024.
        assertEquals(setOf("messages", "max_tokens", "temperature"), propre.keySet())
        assertEquals(1024, propre.getLong("max_tokens"))
        // A value under the cap is kept, and a missing max_tokens gets the cap.
        assertEquals(100, Nettoyage.nettoyer(JSONObject().put("messages", messages).put("max_tokens", 100), 1024)!!.getLong("max_tokens"))
        assertEquals(1024, Nettoyage.nettoyer(JSONObject().put("messages", messages), 1024)!!.getLong("max_tokens"))
        // null when messages is missing, empty or not an array.
        assertNull(Nettoyage.nettoyer(JSONObject().put("max_tokens", 10), 1024))
        assertNull(Nettoyage.nettoyer(JSONObject().put("messages", JSONArray()), 1024))
        assertNull(Nettoyage.nettoyer(JSONObject().put("messages", "x"), 1024))
    }
}
