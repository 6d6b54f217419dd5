/*
 * Protocole avec le relais (choisi ici ; un relais de remplacement sert le même) :
 *  - Demande de travail, en attente longue : POST {base}/dalvevio/servant/travail,
 *    « Authorization: Bearer <session> », corps {"appareil", "variante", "debit", "places"}.
 *    Le relais répond dans les 30 s : 204 = rien (on redemande aussitôt), 200 = {"id": "…", "corps": {…}}
 *    où corps est une requête chat/completions OpenAI ; 401 = session refusée (Sessions.perdue).
 *  - Résultat : POST {base}/dalvevio/servant/travail/{id}, même en-tête, corps = le flux du moteur tel quel
 *    (text/event-stream si corps.stream, sinon application/json) ; 2xx = livré.
 *  - Échec du moteur : POST {base}/dalvevio/servant/travail/{id}/echec, {"erreur": {"message": "…"}}.
 * Une seule demande est en cours à la fois, et seulement quand une place est libre. Sans clé d'appareil
 * ni capacité, rien n'est annoncé : on attend puis on réessaie. Aucune redirection n'est suivie.
 */
package fr.dalvevio.servant

import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.SSLContext
import kotlin.concurrent.withLock
import kotlin.math.min
import org.json.JSONObject

/**
 * Le Servant côté relais : demande des travaux chat au relais, les fait produire par le [generateur] et renvoie
 * le flux au relais, au plus [permettre] travaux à la fois. Thread-safe.
 *
 * @param baseUrl Adresse du relais.
 * @param sessions Jeton de session du compte ; un 401 le déclare perdu.
 * @param generateur Produit la réponse d'un travail (il nettoie lui-même la requête).
 * @param cleAppareil Identifiant de l'appareil annoncé ; null = rien n'est demandé.
 * @param capacite Capacité annoncée, lue à chaque demande (jamais à la construction) ; null = rien n'est demandé.
 * @param ssl Contexte TLS du relais, ou null pour celui par défaut.
 * @param journal Journal.
 */
class ServantRelais(
    baseUrl: URI,
    private val sessions: Sessions,
    private val generateur: Generateur,
    private val cleAppareil: String?,
    private val capacite: () -> Capacite?,
    ssl: SSLContext?,
    private val journal: (String) -> Unit,
) {
    private val base = baseUrl.toString().trimEnd('/')
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .apply { ssl?.let(::sslContext) }
        .build()
    private val rappels = CopyOnWriteArrayList<(FinTravail) -> Unit>()

    // verrou guards places, arret and demande; change wakes the loop on every change of them or of enCours.
    private val verrou = ReentrantLock()
    private val change = verrou.newCondition()
    private var places = 0
    private var arret = false
    private var demande: CompletableFuture<HttpResponse<String>>? = null

    /** Travaux en cours ; un travail compte encore pendant ses rappels de fin. */
    @Volatile
    var enCours = 0
        private set

    /** Ajoute un rappel, appelé sur le fil du travail après chaque travail. */
    fun surFin(rappel: (FinTravail) -> Unit) {
        rappels += rappel
    }

    /** Nombre de travaux simultanés permis ; 0 n'en prend plus aucun (ceux en cours vont à leur terme). */
    fun permettre(places: Int) = verrou.withLock {
        this.places = places.coerceAtLeast(0)
        // A pending request is abandoned once no place is left, so no job arrives after closing.
        if (enCours >= this.places) demande?.cancel(true)
        change.signalAll()
    }

    /** Arrête la boucle (définitif) ; les travaux en cours vont à leur terme. */
    fun arreter() = verrou.withLock {
        arret = true
        demande?.cancel(true)
        change.signalAll()
    }

    /** Boucle bloquante jusqu'à [arreter] ; ne lève jamais. Les échecs espacent les demandes (1 s à 30 s). */
    fun boucle() {
        var echecs = 0
        while (true) {
            val attente = try {
                tour().also { echecs = 0 }
            } catch (_: InterruptedException) {
                return
            } catch (e: Exception) {
                journal("Servant : ${((e as? ExecutionException)?.cause ?: e).message ?: e}")
                min(ATTENTE_MAX_MS, 1000L shl min(echecs++, 5))
            }
            try {
                if (!patienter(attente)) return
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    /** Un tour : attend une place, demande un travail et le lance. Rend l'attente avant le tour suivant. */
    private fun tour(): Long {
        if (!attendrePlace()) return 0
        val cle = cleAppareil
        val cap = capacite()
        if (cle == null || cap == null) return ATTENTE_MS
        val session = sessions.session()
        val corps = JSONObject().put("appareil", cle).put("variante", cap.variante)
            .put("debit", cap.debit).put("places", cap.places)
        val f = http.sendAsync(
            requete(URI("$base/dalvevio/servant/travail"), session)
                .timeout(Duration.ofSeconds(90))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(corps.toString()))
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        verrou.withLock { if (arret || enCours >= places) f.cancel(true) else demande = f }
        val r = try {
            f.get()
        } catch (_: CancellationException) {
            return 0
        } finally {
            verrou.withLock { demande = null }
        }
        when (r.statusCode()) {
            204 -> {}
            200 -> lancer(JSONObject(r.body()))
            401 -> {
                sessions.perdue(session)
                throw IOException("session refusée par le relais")
            }
            else -> throw IOException("HTTP ${r.statusCode()} du relais")
        }
        return 0
    }

    // Vrai quand une place est libre, faux à l'arrêt.
    private fun attendrePlace(): Boolean = verrou.withLock {
        while (!arret && enCours >= places) change.await()
        !arret
    }

    // Attend ms au plus, écourté par l'arrêt ; faux à l'arrêt.
    private fun patienter(ms: Long): Boolean = verrou.withLock {
        var reste = TimeUnit.MILLISECONDS.toNanos(ms)
        while (!arret && reste > 0) reste = change.awaitNanos(reste)
        !arret
    }

    private fun requete(adresse: URI, session: String) =
        HttpRequest.newBuilder(adresse).header("Authorization", "Bearer $session")

    private fun lancer(travail: JSONObject) {
        val adresse = URI("$base/dalvevio/servant/travail/${travail.getString("id")}")
        val corps = travail.getJSONObject("corps")
        verrou.withLock { enCours++ }
        Thread({ executer(adresse, corps) }, "servant-travail").apply { isDaemon = true; start() }
    }

    // Sur le fil du travail : produit, renvoie le flux, puis rappelle avant de libérer la place.
    private fun executer(adresse: URI, corps: JSONObject) {
        val debut = System.nanoTime()
        var ok = false
        var jetons = 0L
        try {
            val flux = runCatching { generateur.ouvrir(corps) }.getOrNull()
            if (flux == null) {
                signalerEchec(adresse)
            } else {
                Compteur(flux).use { c ->
                    val session = sessions.session()
                    val r = http.send(
                        requete(adresse, session)
                            .header("Content-Type", if (corps.optBoolean("stream")) "text/event-stream" else "application/json")
                            .POST(HttpRequest.BodyPublishers.ofInputStream { c })
                            .build(),
                        HttpResponse.BodyHandlers.discarding(),
                    )
                    jetons = c.jetons
                    if (r.statusCode() == 401) sessions.perdue(session)
                    ok = r.statusCode() in 200..299
                    if (!ok) journal("Servant : résultat refusé par le relais (HTTP ${r.statusCode()})")
                }
            }
        } catch (e: Exception) {
            journal("Servant : travail interrompu (${e.message ?: e})")
        }
        val fin = FinTravail(ok, jetons, (System.nanoTime() - debut) / 1_000_000)
        rappels.forEach { runCatching { it(fin) } }
        verrou.withLock {
            enCours--
            change.signalAll()
        }
    }

    private fun signalerEchec(adresse: URI) {
        journal("Servant : le moteur n'a pas produit de réponse")
        val corps = JSONObject().put("erreur", JSONObject().put("message", "Le moteur n'a pas produit de réponse."))
        http.send(
            requete(URI("$adresse/echec"), sessions.session())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(corps.toString()))
                .build(),
            HttpResponse.BodyHandlers.discarding(),
        )
    }

    /**
     * Laisse passer le flux et y relève `usage.completion_tokens` : dernière ligne `data: {…}` du SSE qui le porte,
     * ou réponse JSON d'une ligne. 0 si le moteur ne le donne pas.
     */
    internal class Compteur(entree: InputStream) : FilterInputStream(entree) {
        @Volatile
        var jetons = 0L
            private set
        private val ligne = ByteArrayOutputStream()

        override fun read(): Int = super.read().also { if (it < 0) finLigne() else noter(it) }

        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { n ->
            if (n < 0) finLigne() else for (i in off until off + n) noter(b[i].toInt())
        }

        private fun noter(c: Int) {
            if (c == '\n'.code) finLigne() else if (ligne.size() < LIGNE_MAX) ligne.write(c)
        }

        private fun finLigne() {
            val t = ligne.toString(Charsets.UTF_8).removePrefix("data:").trim()
            ligne.reset()
            if ("completion_tokens" in t) {
                runCatching { JSONObject(t).getJSONObject("usage").getLong("completion_tokens") }.onSuccess { jetons = it }
            }
        }
    }

    private companion object {
        const val ATTENTE_MS = 5_000L
        const val ATTENTE_MAX_MS = 30_000L
        const val LIGNE_MAX = 65_536
    }
}
