package fr.dalvevio.bureau.porte

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fr.dalvevio.bureau.activite.Timings
import fr.dalvevio.bureau.communaute.Ordonnanceur
import fr.dalvevio.bureau.moteur.AccesMoteur
import fr.dalvevio.coeur.CacheLocal
import fr.dalvevio.coeur.Limiteur
import fr.dalvevio.coeur.ReponseCache
import fr.dalvevio.coeur.StockageCache
import fr.dalvevio.coeur.Usage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * La porte locale : l'API compatible OpenAI du moteur, servie sur le
 * loopback (127.0.0.1) uniquement.
 *
 * Ne sont servies que quatre routes `/v1` et les demandes d'accès, et un
 * corps n'est transmis qu'à l'adresse du moteur connecté.
 */
class PorteLocale(
    private val port: Int,
    private val moteur: suspend () -> AccesMoteur,
    private val ordonnanceur: Ordonnanceur,
    private val cles: ClesApps,
    private val demandes: DemandesAcces,
    private val notifier: (idDemande: String, nom: String) -> Unit,
    private val originesPermises: () -> Set<String>,
    private val horloge: () -> Long = { System.currentTimeMillis() },
    private val journal: (String) -> Unit = {},
    private val surUsage: (app: CleApp, usage: Usage) -> Unit = { _, _ -> },
    /** Délai de lecture d'un appel retransmis au moteur, en millisecondes. */
    private val delaiMoteurMs: Int = DELAI_MOTEUR_MS,
    private val suivi: SuiviPorte = SuiviPorte.AUCUN,
    /**
     * Le cache sémantique. `null` = absent. `variante` est relue à chaque
     * clé.
     */
    private val cache: StockageCache? = null,
    private val variante: () -> String = { "bureau" },
    /** Appelé quand une app a été servie depuis le cache, au lieu du moteur. */
    private val surCache: (CleApp) -> Unit = {},
) {
    // Written under the class lock by demarrer and arreter, but read by port() without it, hence
    // volatile.
    @Volatile
    private var serveur: HttpServer? = null

    // The pool set as the server's executor; kept so that arreter can shut it down after stopping
    // the server.
    @Volatile
    private var fils: ExecutorService? = null

    /** Limite de demandes par minute, par app. */
    private val limiteur = Limiteur()

    /** Le port réellement tenu, une fois la porte démarrée ; sinon le choisi. */
    fun port(): Int = serveur?.address?.port ?: port

    /** Lie le loopback puis se met à servir. @throws PortOccupe si le port est pris. */
    @Synchronized
    @Throws(PortOccupe::class)
    fun demarrer() {
        // A second call while running neither rebinds nor creates a second pool.
        if (serveur != null) return
        val s = try {
            // Bound to the loopback address only, with a backlog of 64 pending connections; with
            // port 0 the system picks one and port() then reports it.
            HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        } catch (e: BindException) {
            // Only a bind failure becomes PortOccupe; any other IOException from create propagates
            // to the caller.
            throw PortOccupe(port)
        }
        // At most FILS_MAX (32) exchanges are handled at once; daemon threads do not keep the JVM
        // alive after the rest has stopped.
        val pool = Executors.newFixedThreadPool(FILS_MAX) { runnable ->
            Thread(runnable, "dalvevio-porte").apply { isDaemon = true }
        }
        // Every handler call of this server runs on this pool instead of the server's own dispatch
        // thread.
        s.executor = pool
        // A single root context receives every path, so all routing, including the 404 for unknown
        // paths, happens in router.
        s.createContext("/") { ex ->
            runCatching { traiter(ex) }
            // The exchange is closed even when traiter threw, since both steps are wrapped
            // separately.
            runCatching { ex.close() }
        }
        s.start()
        // The fields are set only after start succeeded, so a failed start leaves the porte
        // stopped and demarrer can be retried.
        serveur = s
        fils = pool
    }

    // Safe to call when never started: both fields may be null. Shares the lock with demarrer, so
    // a start and a stop never interleave.
    @Synchronized
    fun arreter() {
        // A zero delay stops without waiting for exchanges in progress; shutdownNow then
        // interrupts the pool threads still serving them.
        serveur?.stop(0)
        fils?.shutdownNow()
        serveur = null
        fils = null
    }

    // Runs one exchange end to end and writes exactly one log line for it, whatever the outcome.
    private fun traiter(e: HttpExchange) {
        val start = System.nanoTime()
        val chemin = e.requestURI.rawPath.orEmpty()
        // Filled by router's callback as soon as the key is identified, so even a 403 or 429 for
        // that key is logged with the app name.
        var app: CleApp? = null
        val rep = try {
            val refus = garde(e)
            if (refus != null) erreur(e, 403, refus, "Accès refusé : la porte locale de Dalvevio n'accepte pas les appels d'un navigateur.")
            else router(e, chemin) { app = it }
        } catch (ex: IOException) {
            // The client disconnected or the stream broke: logged as 499 with no size, and no
            // response is attempted.
            Reponse(499, 0)                      // client parti en cours de route
        } catch (ex: Exception) {
            // Si même la réponse d'erreur échoue, le journal garde un 500.
            runCatching { erreur(e, 500, "ERREUR", "Erreur interne de Dalvevio.") }.getOrDefault(Reponse(500, 0))
        }
        // Elapsed time in whole milliseconds, truncated: 2_700_000 ns gives 2 ms.
        val ms = (System.nanoTime() - start) / 1_000_000
        // The log line uses routeJournal, so only a known route or a placeholder is written, never
        // a key, body or access-request id.
        journal(
            "porte ${e.requestMethod} ${routeJournal(chemin)} ${rep.statut} ${rep.taille}o ${ms}ms" +
                (app?.let { " app=${it.nom}" } ?: ""),
        )
    }

    /** Null si l'appel vient d'un agent, sinon la raison du refus (nom d'erreur). */
    private fun garde(e: HttpExchange): String? {
        // Un en-tête Host ou Origin répété est refusé : on ne recolle pas.
        val hosts = e.requestHeaders["Host"].orEmpty()
        // Null when the header is absent, which is allowed; a list when present.
        val origins = e.requestHeaders["Origin"]
        // Exactly one Host is required; Origin is optional, but if present it must appear exactly
        // once. Any other count is refused before GardeNavigateur is asked.
        if (hosts.size != 1 || (origins != null && origins.size != 1)) return "ACCES_REFUSE"
        // Reads port() so the check compares against the port actually bound, and rereads
        // originesPermises on every request.
        return GardeNavigateur.refus(
            e.requestMethod,
            hosts.single(),
            origins?.single(),
            port(),
            originesPermises(),
        )
    }

    // Checks run in a fixed order: access routes (no key), route existence, method, key, retired
    // key, model list, rate limit, then body size. Any refusal returns before the engine is
    // contacted.
    private fun router(e: HttpExchange, chemin: String, surApp: (CleApp) -> Unit): Reponse {
        // Methods are compared upper-cased, so "post" is accepted like "POST".
        val methode = e.requestMethod.uppercase()
        // Demandes d'accès : sans clé, un agent doit pouvoir demander.
        if (chemin == "/dalvevio/acces") return if (methode == "POST") demanderAcces(e) else nonPermise(e)
        // GET /dalvevio/acces/{id} reads one request's state; the rest of the path is passed as the
        // id without further parsing.
        if (chemin.startsWith("/dalvevio/acces/")) {
            return if (methode == "GET") lireAcces(e, chemin.removePrefix("/dalvevio/acces/")) else nonPermise(e)
        }
        // Unknown paths get 404 before the method is looked at.
        if (chemin !in ROUTES_V1) return erreur(e, 404, "INVALIDE", "Route inconnue de la porte locale de Dalvevio.")
        // /v1/models is the only GET route; the three other /v1 routes accept POST only.
        val attendue = if (chemin == "/v1/models") "GET" else "POST"
        if (methode != attendue) return nonPermise(e)
        // A missing, repeated or non-Bearer Authorization header yields a null key and so a 401.
        val app = cles.identifier(cleDe(e))
            ?: return erreur(e, 401, "ACCES_REQUIS",
                "Clé Dalvevio requise : Authorization: Bearer lk_… (crée-la dans Dalvevio, onglet Apps, ou demande-la par POST /dalvevio/acces).")
        // Reported before the retired check so that the log names the app even for a refused
        // retired key.
        surApp(app)
        if (app.retiree) return erreur(e, 403, "ACCES_REFUSE", "Cette clé a été retirée dans Dalvevio.")
        // La liste des modèles ne consomme rien : aucune limite ici.
        if (chemin == "/v1/models") return json(e, 200, MODELES)
        // The quota is keyed by app id, with the app's own parMinute and the injected clock.
        if (!limiteur.accepter(app.id, app.parMinute, horloge())) {
            // Tells the client to wait one minute before retrying.
            e.responseHeaders.add("Retry-After", "60")
            return erreur(e, 429, "LIMITE_ATTEINTE", "Limite de ${app.parMinute} demandes par minute atteinte.")
        }
        // Recorded only once the call passed the limit, and before the body is read, so a later
        // 413 still counts as use.
        cles.utilisee(app.id)
        // Up to CORPS_MAX (25 MiB); a larger announced or actual body gives 413.
        val corps = lireCorps(e, CORPS_MAX) ?: return erreur(e, 413, "INVALIDE", "Corps trop grand : 25 Mo au plus.")
        // Le suivi vit le temps de servir ; son échec n'empêche pas de servir.
        val releve = Releve()
        // A failing debut leaves no billet, and fin is then skipped; serving goes on either way.
        val billet = runCatching { suivi.debut(app, chemin) }.getOrNull()
        // Stays 499 if servir throws, so the tracker records the call as abandoned.
        var statutFinal = 499                        // encore inconnu = le client est parti
        // The try/finally ensures fin runs once per successful debut, whether servir returns or
        // throws.
        return try {
            servir(e, chemin, corps, app, releve).also { statutFinal = it.statut }
        } finally {
            // Receives the usage and timings that retransmettre stored in releve; they stay null
            // for cache replays and engine errors.
            billet?.let { runCatching { suivi.fin(it, statutFinal, releve.usage, releve.timings) } }
        }
    }

    // Returns the raw key text or null; identification itself is left to cles.identifier.
    private fun cleDe(e: HttpExchange): String? {
        // Un Authorization répété n'est pas deux jetons : on n'en choisit
        // aucun. Et seul le schéma Bearer porte une clé Dalvevio.
        val valeur = e.requestHeaders["Authorization"]?.singleOrNull() ?: return null
        // "Bearer " is 7 characters; the scheme is matched without case and the rest is trimmed:
        // "bearer  lk_abc " gives "lk_abc".
        return if (valeur.startsWith("Bearer ", ignoreCase = true)) valeur.substring(7).trim() else null
    }

    /** Corps complet, sinon null s'il dépasse `max`. */
    private fun lireCorps(e: HttpExchange, max: Long): ByteArray? {
        // A missing or non-numeric Content-Length gives null; the body is then bounded only by
        // counting.
        val announce = e.requestHeaders.getFirst("Content-Length")?.trim()?.toLongOrNull()
        // Rejects early when the announced size alone is over the limit, before reading anything.
        if (announce != null && announce > max) return null
        // Pré-allocation bornée à 1 Mo : un `Content-Length` menteur ne
        // réserve pas davantage, le reste s'encaisse tel que ça vient.
        val out = ByteArrayOutputStream(announce?.toInt()?.coerceIn(0, 1_048_576) ?: 8_192)
        // The 25 MiB limit uses a 64 KiB buffer; the 4 KiB access limit uses 4_097 bytes, so one
        // read can pass the limit and be caught. Output starts at 8_192 bytes without
        // Content-Length, else at the announced size clamped to 0..1 MiB.
        val tampon = ByteArray(minOf(64 * 1024L, max + 1).toInt())
        var total = 0L
        val flux = e.requestBody
        while (true) {
            val nb = flux.read(tampon)
            if (nb < 0) break
            // The bytes actually received are counted, not the announced length, so a short or
            // chunked announcement cannot exceed max.
            total += nb
            // Overshoot returns null at once; the rest of the body is not drained.
            if (total > max) return null
            out.write(tampon, 0, nb)
        }
        // An empty body gives an empty array, not null; the JSON parse then rejects it for /v1
        // routes.
        return out.toByteArray()
    }

    // Builds the engine request from the received body and returns the relayed Reponse, or an
    // error Reponse if the cache, engine access or connection fails along the way.
    private fun servir(e: HttpExchange, chemin: String, corps: ByteArray, app: CleApp, releve: Releve): Reponse {
        // L'audio part tel quel au moteur. Son Content-Type doit traverser
        // intact (frontière multipart) : pour le JSON il est connu d'avance,
        // pour le multipart il n'existe qu'ici.
        val multipart = chemin == "/v1/audio/transcriptions"
        // An absent Content-Type becomes empty and, for transcriptions, fails the multipart check
        // below.
        val typeEntrant = e.requestHeaders.getFirst("Content-Type").orEmpty()
        val json = if (multipart) {
            // The value is copied into the engine request's Content-Type header, so any CR or LF
            // in it is refused with 400.
            if (!typeEntrant.lowercase().startsWith("multipart/form-data") ||
                typeEntrant.any { it == '\r' || it == '\n' }   // splitting de requête moteur
            ) {
                return erreur(e, 400, "INVALIDE", "Corps attendu : multipart/form-data.")
            }
            // Null json marks the multipart case for the rest of this method: no rewriting and no
            // cache key.
            null
        } else {
            // Only a JSON object parses here; an array or malformed text gives 400.
            runCatching { JSONObject(String(corps, Charsets.UTF_8)) }.getOrNull()
                ?: return erreur(e, 400, "INVALIDE", "Corps JSON invalide.")
        }
        val typeEnvoye = if (multipart) typeEntrant else "application/json"

        // Cache sémantique : consulté avant le moteur ; la clé est calculée
        // sur la requête reçue, avant sa réécriture.
        val cle = if (json != null && cache != null && chemin == "/v1/chat/completions" &&
            !e.requestHeaders.getFirst("X-Dalvevio-Cache").orEmpty().trim().equals("non", ignoreCase = true)
        ) {
            // Computed before reecrire changes the same object in place, so the key reflects the
            // agent's own model, n and token fields.
            cleCache(json, app)
        } else {
            null
        }
        // A null key means no lookup: not chat, no cache configured, the agent sent X-Dalvevio-Cache:
        // non, or cleCache declined the request.
        if (cle != null) {
            // json is non-null whenever cle is. The replay uses the agent's "stream" flag, so one
            // stored answer can be served as JSON or as an event stream.
            cache?.lire(cle)?.let { return rejouer(e, flux = json!!.optBoolean("stream", false), r = it, app = app) }
        }

        // use closes what entrerApp returned when this block ends, including on the early returns
        // inside it; cache hits returned before reaching it.
        return ordonnanceur.entrerApp().use {
            val acces = try {
                // Bridges the suspending supplier on this pool thread; any failure to obtain the
                // engine becomes 503.
                runBlocking { moteur() }
            } catch (ex: Exception) {
                return erreur(e, 503, "OCCUPE", "Le moteur local de Dalvevio n'est pas disponible pour l'instant.")
            }
            // JSON bodies are rewritten and re-serialised as UTF-8; multipart bodies go out byte
            // for byte.
            val aEnvoyer = json?.let { reecrire(it, acces.alias, chemin).toString().toByteArray(Charsets.UTF_8) } ?: corps
            // The /v1 prefix is replaced by the engine base: "/v1/chat/completions" becomes base +
            // "/chat/completions". NO_PROXY keeps the call off any system proxy.
            val conn = (URI("${acces.base}${chemin.removePrefix("/v1")}").toURL()
                .openConnection(Proxy.NO_PROXY) as HttpURLConnection)
            try {
                conn.requestMethod = "POST"
                // A redirect from the engine is relayed as its own status rather than followed.
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                // Five seconds to connect; reading is bounded separately by delaiMoteurMs.
                conn.connectTimeout = 5_000
                // Plafond de lecture d'un appel retransmis au moteur.
                conn.readTimeout = delaiMoteurMs
                conn.doOutput = true
                // Taille connue (corps en mémoire) : envoyé en flux fixe,
                // sans tampon interne.
                conn.setFixedLengthStreamingMode(aEnvoyer.size)
                // The engine's own key, which differs from the app key the agent presented.
                conn.setRequestProperty("Authorization", "Bearer ${acces.cle}")
                conn.setRequestProperty("Content-Type", typeEnvoye)
                // A failure while sending or waiting for the status line becomes 503; an HTTP
                // error status from the engine does not throw here.
                val statut = try {
                    conn.outputStream.use { it.write(aEnvoyer) }
                    conn.responseCode
                } catch (ex: IOException) {
                    return erreur(e, 503, "OCCUPE", "Le moteur local de Dalvevio ne répond pas.")
                }
                // For 4xx and 5xx the body comes from errorStream, which may be null; an empty
                // stream stands in so the relay code always has a stream.
                val flux = (if (statut >= 400) conn.errorStream else conn.inputStream) ?: InputStream.nullInputStream()
                // The stream is closed after relaying; cle lets retransmettre store a complete
                // answer under the key.
                flux.use { retransmettre(e, statut, conn.contentType.orEmpty(), it, acces, app, releve, cle) }
            } finally {
                // Ferme la connexion au moteur quel que soit le résultat.
                conn.disconnect()
            }
        }
    }

    /**
     * Adapte le corps pour le moteur : son alias de modèle, sans les champs
     * de routage, une seule réponse, et une sortie bornée en chat.
     */
    private fun reecrire(o: JSONObject, alias: String, chemin: String): JSONObject {
        // Mutates the received object: the model name the agent asked for is always replaced by
        // the engine alias.
        o.put("model", alias)
        // Routing fields in CHAMPS_RETIRES are dropped before forwarding.
        for (c in CHAMPS_RETIRES) o.remove(c)
        // Une seule réponse par appel.
        if (o.has("n")) o.put("n", 1)

        // Borne dure de sortie en chat : une valeur hors de 0..MAX_JETONS
        // est ramenée à MAX_JETONS ; absente, la borne est posée.
        if (chemin == "/v1/chat/completions") {
            // Each token field present is clamped: 10_000 or -1 become 4_096, 500 stays 500. A
            // non-numeric value reads as -1 and also becomes 4_096.
            for (champ in listOf("max_tokens", "max_completion_tokens", "n_predict")) {
                if (!o.has(champ)) continue
                val v = o.optLong(champ, -1)
                o.put(champ, if (v in 0..MAX_JETONS.toLong()) v.toInt() else MAX_JETONS)
            }
            // Only max_tokens is added when absent; the two other fields are left absent.
            if (!o.has("max_tokens")) o.put("max_tokens", MAX_JETONS)
        }
        return o
    }

    // Relays the engine reply in one of three ways by content type: event stream, whole JSON or
    // text, or raw bytes. It fills releve and may store the answer under cle.
    private fun retransmettre(
        e: HttpExchange,
        statut: Int,
        type: String,
        flux: InputStream,
        acces: AccesMoteur,
        app: CleApp,
        releve: Releve,
        cle: String? = null,
    ): Reponse {
        // Le type amont traverse tel quel, mais c'est une donnée NON
        // FIABLE qui touche un en-tête de réponse : une valeur trop
        // longue ou aux retours à la ligne NE PASSE PAS ; tomber à vide
        // laisse le client deviner.
        val propre = type.takeIf { it.length < 200 && it.none { c -> c == '\r' || c == '\n' } }.orEmpty()
        // Engine errors are never relayed raw; they are mapped and re-wrapped by erreur.
        if (statut >= 400) {
            // At most 64 KiB of the error body is read, enough to find its message.
            val texte = lireBorne(flux, 64 * 1024)
            // Uses error.message only when the body is JSON of that shape; otherwise the generic
            // text below is sent.
            val message = runCatching { JSONObject(texte).optJSONObject("error")?.optString("message") }
                .getOrNull()
                ?.let { masquer(it, acces) }
            // Mapping: 400 and 413 become 400 INVALIDE, 429 and 503 become 503 OCCUPE, and
            // anything else (for example 500 or 404) becomes 502 ERREUR.
            val (statutRendu, code) = when (statut) {
                400, 413 -> 400 to "INVALIDE"        // la requête est erronée
                429, 503 -> 503 to "OCCUPE"           // saturation : l'agent peut réessayer
                else -> 502 to "ERREUR"
            }
            // Le message de la cause, masqué, jamais le corps brut du moteur.
            return erreur(e, statutRendu, code,
                message?.takeIf { it.isNotBlank() } ?: "Le moteur local de Dalvevio a renvoyé une erreur.")
        }
        // Success responses are marked not to be cached.
        e.responseHeaders.add("Cache-Control", "no-store")
        // When the upstream type was dropped as too long or multiline, no Content-Type is sent at
        // all.
        if (propre.isNotEmpty()) e.responseHeaders.add("Content-Type", propre)
        // Only text/event-stream is relayed line by line; matching ignores case.
        val diffuse = propre.lowercase().startsWith("text/event-stream")
        return when {
            diffuse -> {
                // Taille inconnue : envoi par morceaux (chunked).
                e.sendResponseHeaders(statut, 0)
                // Bytes written to the client, after the alias replacement.
                var total = 0L
                // The last line carrying "usage" wins, since engines usually report it in a final
                // chunk.
                var lu: Usage? = null
                // Copie du rendu pour le cache, bornée à TEXTE_CACHE_MAX.
                val rendu = if (cle != null) StringBuilder() else null
                // Set on the data: [DONE] line; without it the stream is treated as unfinished.
                var fini = false
                var finStop = false
                // Set once a piece would push the copy past TEXTE_CACHE_MAX; the answer is then
                // never stored.
                var tropLong = false
                // Opened here without use; closing is left to the exchange close in demarrer's
                // handler.
                val sortie = e.responseBody
                // A read timeout ends the relay quietly; the status already sent remains.
                try {
                    // Lines are read with their terminators stripped and re-emitted with "\n", so
                    // CRLF from the engine goes out as LF.
                    flux.bufferedReader().lineSequence().forEach { ligne ->
                        if (ligne.contains("\"usage\"")) lireUsage(ligne.removePrefix("data:").trim())?.let { lu = it }
                        // Les mesures du moteur, pour le relevé.
                        if (ligne.contains("\"timings\"")) Timings.lire(ligne)?.let { releve.timings = it }
                        // Le texte et la fin de la réponse, pour le ranger.
                        if (rendu != null && ligne.startsWith("data:")) {
                            // "data: {...}" and "data:{...}" both yield the JSON text.
                            val donnee = ligne.removePrefix("data:").trim()
                            if (donnee == "[DONE]") {
                                fini = true
                            } else {
                                // Lines that are not JSON, or have no choices, are skipped for the
                                // cache copy but still relayed.
                                runCatching {
                                    JSONObject(donnee).optJSONArray("choices")?.optJSONObject(0)
                                }.getOrNull()?.let { choix ->
                                    // Seule une réponse finie par « stop » est
                                    // réutilisable.
                                    if (choix.opt("finish_reason") == "stop") finStop = true
                                    // A delta without content, such as a role-only first chunk,
                                    // adds an empty piece.
                                    val morceau = choix.optJSONObject("delta")?.optString("content", "").orEmpty()
                                    // With 65_530 characters kept, a 10-character piece does not
                                    // fit (65_540 > 65_536): it is dropped and tropLong is set.
                                    if (rendu.length + morceau.length <= TEXTE_CACHE_MAX) rendu.append(morceau)
                                    else tropLong = true
                                }
                            }
                        }
                        // Le flux voyage tel quel, avec un remplacement :
                        // l'alias du moteur devient « dalvevio ».
                        val ligne2 = ligne.replace(acces.alias, "dalvevio") + "\n"
                        // The alias is replaced everywhere in the line, generated text included,
                        // before encoding.
                        val octets = ligne2.toByteArray(Charsets.UTF_8)
                        sortie.write(octets)
                        // Vidé à chaque fin d'événement (ligne vide).
                        if (ligne.isEmpty()) sortie.flush()
                        // Counted after the write, so total reflects only bytes handed to the
                        // client stream.
                        total += octets.size
                    }
                } catch (_: SocketTimeoutException) {
                    // Le moteur a dépassé le délai de lecture : on s'arrête là.
                }
                // A final flush for a stream that ended without a blank line, or on a timeout.
                sortie.flush()
                // Null when no line carried usage; the tracker then receives null.
                releve.usage = lu
                lu?.let { surUsage(app, it) }
                // Rangé seulement si la réponse est COMPLÈTE (son [DONE], finie
                // par « stop ») et n'a pas débordé.
                if (cle != null && rendu != null && fini && finStop && !tropLong && rendu.isNotBlank()) {
                    // Stored only for a complete answer ([DONE] plus "stop") that was not
                    // truncated and is not blank.
                    ranger(cle, rendu.toString(), lu)
                }
                // Logged with the engine status and the bytes sent, even after a timeout.
                Reponse(statut, total)
            }
            // JSON ou texte : lu en entier, pour l'usage, les mesures, le
            // cache et l'alias.
            propre.lowercase().startsWith("application/json") || propre.lowercase().startsWith("text/") -> {
                // JSON and text bodies are read in full so that usage, timings, cache text and the
                // alias can be handled before sending.
                val texte = String(flux.readBytes(), Charsets.UTF_8)
                // surUsage is called only when the body has a usage object; releve.usage otherwise
                // stays null.
                lireUsage(texte)?.let {
                    releve.usage = it
                    surUsage(app, it)
                }
                // Timings.lire decides whether the body holds timings; its result, possibly null,
                // replaces releve.timings.
                releve.timings = Timings.lire(texte)
                // Any parse failure is swallowed, so a body that cannot be cached is still
                // relayed.
                if (cle != null) runCatching {
                    val choix =
                        JSONObject(texte).optJSONArray("choices")?.optJSONObject(0)
                    // The first choice's message content; absent parts give an empty string, which
                    // blocks storage.
                    val contenu = choix?.optJSONObject("message")?.optString("content", "").orEmpty()
                    // « stop » seulement : une réponse tronquée ne se range pas.
                    // Un corps illisible ne coûte pas la réponse.
                    if (choix?.opt("finish_reason") == "stop" && contenu.isNotBlank() &&
                        contenu.length <= TEXTE_CACHE_MAX
                    ) {
                        // Usage is parsed again from the same text; it matches what was reported
                        // above.
                        ranger(cle, contenu, lireUsage(texte))
                    }
                }
                // The alias is replaced in the whole body, generated text included, so the agent
                // only sees "dalvevio".
                val pret = texte.replace(acces.alias, "dalvevio").toByteArray(Charsets.UTF_8)
                // Corps vide : -1, aucun corps n'est envoyé.
                e.sendResponseHeaders(statut, if (pret.isEmpty()) -1 else pret.size.toLong())
                // An empty body was announced with -1, so nothing is written.
                if (pret.isNotEmpty()) {
                    e.responseBody.write(pret)
                }
                // The size logged is that of the rewritten body, not the engine's original.
                Reponse(statut, pret.size.toLong())
            }
            // Le reste (audio…) traverse intact, par morceaux.
            else -> {
                // Length 0 means chunked transfer, since the size is unknown.
                e.sendResponseHeaders(statut, 0)
                // copyTo returns the number of bytes copied, which goes to the log.
                val taille = flux.copyTo(e.responseBody)
                Reponse(statut, taille)
            }
        }
    }

    /** Range une réponse dans le cache ; un échec est ignoré. */
    private fun ranger(cle: String, texte: String, usage: Usage?) {
        // Input tokens default to 0 without usage, and output tokens are estimated at about three
        // characters per token: 10 characters give (10 + 2) / 3 = 4.
        runCatching {
            cache?.ecrire(
                cle,
                ReponseCache(
                    texte,
                    usage?.entree ?: 0L,
                    usage?.sortie ?: ((texte.length + 2) / 3L),
                    "LOCAL",
                ),
            )
        }
    }

    /**
     * La clé du cache sémantique, ou null si la requête ne s'y prête pas :
     * un message avec d'autres champs que role/content, un contenu que
     * CacheLocal ne sait pas lire, un `stop` d'un autre type, ou plus de
     * 262 144 caractères de messages.
     */
    private fun cleCache(o: JSONObject, app: CleApp): String? = runCatching {
        // Any parse failure inside also yields null via runCatching, so a malformed request simply
        // bypasses the cache.
        val ms = o.optJSONArray("messages") ?: return@runCatching null
        val messages = (0 until ms.length()).map { i ->
            val m = ms.optJSONObject(i) ?: return@runCatching null
            // A message with any key other than role and content, such as name or tool_calls,
            // disables caching.
            if (m.keySet().any { it != "role" && it != "content" }) return@runCatching null
            // Null from CacheLocal.texteDe means the content form is not supported, and caching is
            // skipped.
            val texte = CacheLocal.texteDe(m.opt("content")) ?: return@runCatching null
            // A missing role reads as an empty string via optString.
            CacheLocal.Message(m.optString("role"), texte)
        }
        // Counted in characters over all messages; 262_145 or more disables caching.
        val charge = messages.sumOf { it.texte.length }
        if (charge > 262_144) return@runCatching null
        // stop is normalised: absent or JSON null gives an empty list, a string gives a
        // one-element list, and an array must hold strings only.
        val stop: List<String> = when (val s = o.opt("stop")) {
            null, JSONObject.NULL -> emptyList()
            is String -> listOf(s)
            is JSONArray -> (0 until s.length()).map {
                s.opt(it) as? String ?: return@runCatching null
            }
            else -> return@runCatching null
        }
        // Clamped to 0..MAX_JETONS: 8_000 gives 4_096 and -3 gives 0; absent gives 4_096, like the
        // bound reecrire adds.
        val max = (if (o.has("max_tokens")) o.optLong("max_tokens", MAX_JETONS.toLong()) else
            MAX_JETONS.toLong()).coerceIn(0, MAX_JETONS.toLong()).toInt()
        // The app id is part of the key, so entries are never shared between apps; variante() is
        // reread for every key.
        CacheLocal.cle(
            app.id,
            variante(),
            o.keySet(),
            CacheLocal.CLES_OPENAI,
            messages,
            max,
            CacheLocal.nombre(o, "temperature"),
            CacheLocal.nombre(o, "top_p"),
            stop,
            o.opt("response_format"),
        )
    }.getOrNull()

    /**
     * Rejoue une réponse rangée dans le format que l'agent attendait,
     * sans passer par le moteur.
     */
    private fun rejouer(e: HttpExchange, flux: Boolean, r: ReponseCache, app: CleApp): Reponse {
        // The cache-hit callback runs before anything is written, whether or not the write
        // succeeds.
        surCache(app)
        e.responseHeaders.add("Cache-Control", "no-store")
        // Lets the agent tell a replayed answer from an engine one.
        e.responseHeaders.add("X-Dalvevio-Origine", "cache")
        // Built from the stored counts; total is their sum, for example 120 + 40 = 160.
        val usage = JSONObject()
            .put("prompt_tokens", r.entree)
            .put("completion_tokens", r.sortie)
            .put("total_tokens", r.entree + r.sortie)
        // Without stream, a single chat.completion object finished by "stop" is sent through
        // json().
        if (!flux) {
            val corps = JSONObject().put("id", "chatcmpl-cache").put("object", "chat.completion")
                .put("model", ALIAS_PUBLIC).put("x_dalvevio_cache", true)
                .put("choices", JSONArray().put(
                    JSONObject().put("index", 0).put("finish_reason", "stop")
                        .put("message", JSONObject().put("role", "assistant").put("content", r.texte)),
                ))
                .put("usage", usage)
            return json(e, 200, corps.toString())
        }
        // Streaming replay order: one chunk per piece with a null finish_reason, a "stop" chunk, a
        // usage chunk with no choices, then [DONE].
        e.responseHeaders.add("Content-Type", "text/event-stream")
        // Length 0 selects chunked transfer, since the total size is not computed in advance.
        e.sendResponseHeaders(200, 0)
        var total = 0L
        // Each event ends with a blank line and is flushed at once; total counts the bytes sent,
        // for the log.
        fun emettre(o: JSONObject) {
            val ligne = "data: $o\n\n".toByteArray(Charsets.UTF_8)
            e.responseBody.write(ligne)
            e.responseBody.flush()
            total += ligne.size
        }
        // The stored text is split by CacheLocal.decouper; each piece goes out as a content delta.
        for (morceau in CacheLocal.decouper(r.texte)) {
            emettre(rejouerMorceau(JSONObject().put("content", morceau), JSONObject.NULL))
        }
        // An empty delta carrying finish_reason "stop", as the engine's last content chunk would.
        emettre(rejouerMorceau(JSONObject(), "stop"))
        // Dernier morceau : l'usage de la réponse rangée.
        emettre(JSONObject().put("id", "chatcmpl-cache").put("object", "chat.completion.chunk")
            .put("model", ALIAS_PUBLIC).put("choices", JSONArray()).put("usage", usage))
        // The closing sentinel is written raw, since it is not JSON.
        val fin = "data: [DONE]\n\n".toByteArray(Charsets.UTF_8)
        e.responseBody.write(fin)
        e.responseBody.flush()
        total += fin.size
        return Reponse(200, total)
    }

    /**
     * Masque la clé, l'alias et l'adresse du moteur dans un message d'erreur
     * amont, tronqué à 500 caractères ; null s'il nomme encore le port du
     * moteur.
     */
    private fun masquer(message: String, acces: AccesMoteur): String? {
        // Le port du moteur, seul dans un message, nomme l'infrastructure :
        // il ne sort jamais.
        val portMoteur = runCatching { URI(acces.base).port }.getOrDefault(-1)
        // The key is replaced first, then the alias, then the base address, and the result is cut
        // to 500 characters.
        val nettoye = message
            .replace(acces.cle, "***")       // la clé, en toutes lettres
            .replace(acces.alias, "dalvevio")   // le nom du modèle
            .replace(acces.base, "moteur")   // l'adresse du moteur
            .take(500)
        // If the engine port still appears as a substring, the message is dropped and the caller's
        // generic text is used: with port 8080, "…:8080…" and even "18080" both give null. A port
        // of -1 skips this check.
        return if (portMoteur > 0 && nettoye.contains("$portMoteur")) null else nettoye
    }

    // Reads usage.prompt_tokens and usage.completion_tokens from a JSON text; a missing count
    // reads as 0. Null when the text is not JSON or has no usage object.
    private fun lireUsage(texte: String): Usage? {
        return runCatching {
            val u = JSONObject(texte).optJSONObject("usage") ?: return@runCatching null
            Usage(u.optLong("prompt_tokens"), u.optLong("completion_tokens"), false)
        }.getOrNull()
    }

    // Reads at most max bytes and stops early at end of stream.
    private fun lireBorne(flux: InputStream, max: Int): String {
        val out = ByteArrayOutputStream()
        val tampon = ByteArray(8_192)
        while (out.size() < max) {
            val nb = flux.read(tampon)
            if (nb < 0) break
            // Writes only what still fits: with 60_000 of 65_536 bytes kept and a read of 8_192,
            // only 5_536 bytes are kept.
            out.write(tampon, 0, minOf(nb, max - out.size()))
        }
        // The bytes are decoded as UTF-8, even though the cut may fall inside a multi-byte
        // character.
        return out.toString(Charsets.UTF_8)
    }

    /** Dépose une demande d'accès au nom d'un agent et prévient l'usager. */
    private fun demanderAcces(e: HttpExchange): Reponse {
        // Access requests are limited to CORPS_ACCES_MAX (4 KiB).
        val corps = lireCorps(e, CORPS_ACCES_MAX)
            ?: return erreur(e, 413, "INVALIDE", "Corps trop grand : 4 Ko au plus.")
        // A non-JSON body gives null, and a missing nom gives an empty string; both end in 400
        // below.
        val nomBrut = runCatching { JSONObject(String(corps, Charsets.UTF_8)).optString("nom") }.getOrNull()
        // The name is cleaned by ClesApps.nettoyerNom and rejected with 400 if nothing remains.
        val nom = nomBrut?.let { ClesApps.nettoyerNom(it) }?.takeIf { it.isNotEmpty() }
            ?: return erreur(e, 400, "INVALIDE", "Corps attendu : {\"nom\": \"…\"}.")
        // A null id means demandes refused to open another request, answered with 429.
        val id = demandes.demander(nom)
            ?: return erreur(e, 429, "LIMITE_ATTEINTE",
                "Trop de demandes d'accès en attente : réessaie plus tard.")
        // Un échec de la notification n'annule pas la demande.
        runCatching { notifier(id, nom) }
        // 202 with the request id, which the agent then polls at GET /dalvevio/acces/{id};
        // expire_dans is always 300 here.
        val rep = JSONObject().put("id", id).put("etat", "EN_ATTENTE")
            .put("expire_dans", 300L)
        return json(e, 202, rep.toString())
    }

    /** État d'une demande d'accès, et la clé une fois acceptée. */
    private fun lireAcces(e: HttpExchange, id: String): Reponse {
        // Every EtatDemande case is listed, and only an accepted request returns the key.
        return when (val etat = demandes.lire(id)) {
            EtatDemande.EnAttente -> json(e, 200, JSONObject().put("etat", "EN_ATTENTE").toString())
            EtatDemande.Refusee -> json(e, 200, JSONObject().put("etat", "REFUSEE").toString())
            EtatDemande.Expiree -> json(e, 200, JSONObject().put("etat", "EXPIREE").toString())
            is EtatDemande.Acceptee ->
                json(e, 200, JSONObject().put("etat", "ACCEPTEE").put("cle", etat.cle).toString())
        }
    }

    // 405 for a known route called with the wrong method.
    private fun nonPermise(e: HttpExchange): Reponse =
        erreur(e, 405, "INVALIDE", "Méthode non permise sur cette route.")

    // Sends a complete JSON response with a fixed length and closes the body; every refusal and
    // access reply goes through here.
    private fun json(e: HttpExchange, statut: Int, texte: String): Reponse {
        val octets = texte.toByteArray(Charsets.UTF_8)
        e.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        // Ces réponses portent des clés ou leur refus : aucun cache.
        e.responseHeaders.add("Cache-Control", "no-store")
        // Stops browsers from reading the body as anything other than JSON.
        e.responseHeaders.add("X-Content-Type-Options", "nosniff")
        e.sendResponseHeaders(statut, octets.size.toLong())
        e.responseBody.use { it.write(octets) }
        return Reponse(statut, octets.size.toLong())
    }

    // The OpenAI-style error envelope: code, message and type "dalvevio", sent with the given status.
    private fun erreur(e: HttpExchange, statut: Int, code: String, message: String): Reponse {
        val corps = JSONObject()
            .put("error", JSONObject().put("code", code).put("message", message).put("type", "dalvevio"))
        return json(e, statut, corps.toString())
    }

    /** Ce qu'on écrit au journal : jamais une clé, jamais un corps. */
    private fun routeJournal(chemin: String): String = when {
        // Known /v1 routes and the access root are logged as they are.
        chemin in ROUTES_V1 -> chemin
        chemin == "/dalvevio/acces" -> chemin
        // The access-request id in the path is replaced with a wildcard in the log.
        chemin.startsWith("/dalvevio/acces/") -> "/dalvevio/acces/*"
        else -> "(autre)"
    }

    // The status and byte count of what was sent, used only for the log line.
    private class Reponse(val statut: Int, val taille: Long)

    /**
     * L'usage et les mesures rendus par le moteur, pour le suivi ; null
     * quand le moteur n'en a pas rendu.
     */
    private class Releve {
        /**
         * Set by retransmettre and read in router's finally block after servir returns.
         */
        var usage: Usage? = null
        var timings: Timings? = null
    }

    /** Un morceau du replay de cache, au format d'un delta de flux. */
    private fun rejouerMorceau(delta: JSONObject, fin: Any) = JSONObject()
        .put("id", "chatcmpl-cache").put("object", "chat.completion.chunk")
        .put("model", ALIAS_PUBLIC).put("x_dalvevio_cache", true)
        .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta).put("finish_reason", fin)))

    // Limits and fixed values shared by all instances.
    companion object {
        // The default port; the constructor's port parameter is what is actually bound.
        const val PORT_DEFAUT = 47800

        /** Plafond de jetons de sortie en chat. */
        const val MAX_JETONS = 4_096

        /** 25 Mo : plafond d'un corps retransmis au moteur. */
        const val CORPS_MAX = 25L * 1_024 * 1_024

        /** 4 Ko : plafond d'une demande d'accès. */
        const val CORPS_ACCES_MAX = 4L * 1_024

        /** Délai de lecture par défaut d'un appel au moteur : trois minutes. */
        const val DELAI_MOTEUR_MS = 180_000

        /** Taille max d'une réponse rangée dans le cache sémantique. */
        private const val TEXTE_CACHE_MAX = 64 * 1024

        // The only /v1 paths served; anything else outside /dalvevio/acces gets 404 and is logged as
        // "(autre)".
        private val ROUTES_V1 = setOf(
            "/v1/models", "/v1/chat/completions",
            "/v1/audio/transcriptions", "/v1/audio/speech",
        )

        /** Champs jamais transmis au moteur. */
        private val CHAMPS_RETIRES = listOf("id_slot", "slot_id", "lora")

        /** Le seul nom de modèle exposé aux agents. */
        const val ALIAS_PUBLIC = "dalvevio"

        /** La liste des modèles : l'alias public et ses rôles. */
        private val MODELES = JSONObject()
            .put("object", "list")
            .put("data", JSONArray().put(
                JSONObject().put("id", ALIAS_PUBLIC).put("object", "model").put("owned_by", "dalvevio")
                    .put("roles", JSONArray(listOf("TEXTE", "VISION", "AUDIO"))),
            ))
            .toString()

        /** Fils de service de la porte. */
        private const val FILS_MAX = 32
    }
}
