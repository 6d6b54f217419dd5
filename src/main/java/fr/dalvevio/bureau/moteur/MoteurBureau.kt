/*
 * Starts, reuses and stops a local language-model server process, reached over HTTP on 127.0.0.1.
 * All callers go through one Mutex. acces launches or relaunches the server when the key built
 * from variant id, places and GPU flag changes. moteurLibre and essayer stop it so other work or a
 * CPU trial can run, and planifierVeille arms a delayed stop. Each launch picks a free port, a
 * random key and a random alias, then polls /v1/models until the alias appears. A generation
 * counter lets arreter abort a launch in progress, and a GPU failure timestamp kept in the etat
 * file sends later launches to the CPU.
 */
package fr.dalvevio.bureau.moteur

import fr.dalvevio.bureau.materiel.Profil
import fr.dalvevio.coeur.Variante

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cycle de vie du moteur local sur le bureau : il se lance à la première demande, et un moteur
 * déjà lancé est réutilisé tant que la demande ne change pas.
 *
 * Un échec GPU est mémorisé ([gpuEnEchec]) : pendant [OUBLI_ECHEC_MS], les lancements suivants
 * partent sur le processeur.
 */
class MoteurBureau(
    private val dossierModeles: File,
    private val executable: File,
    private val etat: File,
    private val lanceur: Lanceur,
    private val confinement: Confinement,
    private val horloge: () -> Long,
    private val veilleur: File? =
        if (System.getProperty("os.name").startsWith("Windows")) null
        else File(executable.parentFile, "veilleur.sh"),
    private val delaiPretMs: Long = DELAI_PRET_MS,
) {

    /**
     * Key, process and access data are replaced as one object, so a single read never pairs a key
     * with another process.
     */
    private class Courant(val voulu: String, val processus: Process, val acces: AccesMoteur)
    /**
     * Volatile because charge() and arreter() read or clear it without the mutex, while launches
     * set it under the mutex.
     */
    @Volatile
    private var courant: Courant? = null

    /** Durée du dernier chargement, en millisecondes. */
    @Volatile var dernierChargementMs: Long? = null
        /**
         * Written only by a non-trial launch, and not reset when the engine stops.
         */
        private set

    /** Vrai si le moteur chargé tourne sur le GPU. */
    @Volatile var surGpu: Boolean? = null
        /**
         * Null while nothing is loaded, because arreterSansVerrou resets it. Otherwise it holds
         * the flag actually used, which is false after a CPU fallback.
         */
        private set

    /**
     * Serialises acces, moteurLibre, essayer and the idle stop. arreter does not take it.
     */
    internal val verrou = Mutex()
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds at most one pending idle stop. Every path that uses or moves the engine swaps it to
     * null and cancels it.
     */
    private val veille = AtomicReference<Job?>(null)

    /**
     * Written after a successful launch and deleted on every stop.
     */
    private val fichierPid = File(etat.parentFile, "moteur.pid")

    // Le journal vit à côté de l'état, pas dans le dossier des modèles.
    private val journal = File(etat.parentFile, "moteur.log")
    /**
     * NO_PROXY keeps loopback requests off any system proxy. The 2 s connect timeout bounds each
     * poll of a starting server.
     */
    private val http = HttpClient.newBuilder()
        .proxy(HttpClient.Builder.NO_PROXY)
        .connectTimeout(Duration.ofSeconds(2))
        .build()

    // Incrémentée par [arreter] : un lancement en cours qui la voit changer s'arrête.
    private val generation = AtomicInteger(0)

    /** Accès au moteur chargé, ou null. */
    internal val acces: AccesMoteur? get() = courant?.acces

    /** Identifiant de la variante chargée, ou null. */
    fun charge(): String? = courant?.voulu?.substringBefore('/')

    /** Accès au moteur pour [v] et [p], lancé ou relancé au besoin. */
    suspend fun acces(v: Variante, p: Profil): AccesMoteur = verrou.withLock { accesSousVerrou(v, p) }

    private suspend fun accesSousVerrou(v: Variante, p: Profil): AccesMoteur {
        // Le moteur sert : la veille est annulée.
        veille.getAndSet(null)?.cancel()
        // For example, variant "q4" with 2 places and GPU requested gives "q4/2/true". charge()
        // keeps only the part before the first slash.
        val voulu = "${v.id}/${p.places}/${p.gpu}"
        // Read once into a local, because arreter may clear the field concurrently.
        val c = courant
        if (c != null) {
            // The key holds the requested p.gpu, not the flag actually used. So a server that fell
            // back to the CPU is still reused for the same GPU request until it dies.
            if (c.voulu == voulu && c.processus.isAlive) return c.acces
            // Demande différente ou processus mort : l'ancien moteur s'arrête.
            arreterEnFond()
        }
        // A GPU request is downgraded while a failure is remembered within OUBLI_ECHEC_MS.
        val gpu = p.gpu && !gpuEnEchec()
        return try {
            lancer(v, p, gpu, voulu)
        } catch (e: EchecMoteur) {
            // Only a GPU launch whose process exited (ARRET) or timed out (DELAI) is retried. CPU
            // failures, LANCEMENT, AUTRE_SERVEUR and ARRETE propagate unchanged.
            if (!gpu || (e.motif != EchecMoteur.Motif.ARRET && e.motif != EchecMoteur.Motif.DELAI)) throw e
            // Échec sur GPU : mémorisé, puis nouvel essai sur le processeur.
            noterEchecGpu()
            // The failure timestamp is already written before this retry, so later launches start
            // on the CPU. A failure here reaches the caller.
            lancer(v, p, gpu = false, voulu = voulu)
        }
    }

    /**
     * Prend le verrou dès que le moteur est libre (verrou obtenu et [occupe] faux), en réessayant
     * toutes les 50 ms. Rend false, sans verrou, si [attenteMs] est dépassé.
     */
    private suspend fun prendreLibre(occupe: () -> Boolean, attenteMs: Long): Boolean {
        // For example, attenteMs 30 000 gives a deadline 30 000 000 000 ns ahead. nanoTime is
        // monotonic, so wall-clock changes don't move it.
        val limite = System.nanoTime() + attenteMs * 1_000_000
        while (true) {
            // tryLock rather than lock, so the wait stays bounded and occupe is re-checked on each
            // attempt.
            if (verrou.tryLock()) {
                // occupe is evaluated while the lock is held, so no acces can start between this
                // check and the caller's work.
                if (!occupe()) return true
                // While busy, the lock is released so the work holding the engine can finish.
                verrou.unlock()
            }
            // The deadline is checked after an attempt, so attenteMs 0 still gives one try.
            if (System.nanoTime() >= limite) return false
            // delay is cancellable, so cancelling the caller ends the wait with
            // CancellationException and without the lock.
            delay(50)
        }
    }

    /**
     * Exécute [bloc] sous verrou, moteur arrêté, une fois le moteur libre.
     *
     * Si un moteur était chargé, il est relancé ensuite (sauf annulation du bloc) et la veille
     * replanifiée. L'erreur éventuelle du bloc est relancée après ce rechargement.
     *
     * @return false si le moteur n'est pas devenu libre à temps, true sinon.
     */
    suspend fun moteurLibre(
        variante: () -> Variante?,
        profil: () -> Profil,
        occupe: () -> Boolean,
        actif: () -> Boolean = { false },
        attenteMs: Long = ATTENTE_LIBRE_MS,
        bloc: suspend () -> Unit,
    ): Boolean {
        // On timeout the lock is not held, so the return comes before the try whose finally
        // unlocks.
        if (!prendreLibre(occupe, attenteMs)) return false
        try {
            // Le moteur va bouger : la veille ne doit plus le retenir d'ici là.
            veille.getAndSet(null)?.cancel()
            // On ne recharge que si quelque chose était chargé.
            val etaitCharge = courant != null
            // The engine is stopped before bloc even when nothing was loaded.
            arreterEnFond()
            var erreur: Throwable? = null
            // Every throwable, cancellation included, is held so the reload and the unlock happen
            // before rethrowing.
            try { bloc() } catch (e: Throwable) { erreur = e }
            // A cancelled bloc skips the reload. A failed bloc still gets one, but only if a
            // server ran before.
            if (erreur !is CancellationException && etaitCharge) {
                try {
                    // variante and profil are read after bloc, so bloc can change what is
                    // reloaded. A null variant skips the reload.
                    variante()?.let { v ->
                        accesSousVerrou(v, profil())
                        // The idle stop is planned only after a successful reload.
                        planifierVeille(actif)
                    }
                } catch (refus: CancellationException) {
                    // Cancellation during the reload still propagates.
                    throw refus
                } catch (_: Exception) {
                    // Le rechargement est facultatif : son échec est ignoré.
                }
            }
            // bloc's error surfaces only after the engine is back.
            erreur?.let { throw it }
            return true
        } finally {
            // Releases the lock taken by prendreLibre on every path.
            verrou.unlock()
        }
    }

    /**
     * Essaie [v] sur le processeur depuis [dossier] : lance le moteur, lui pose une question, puis
     * l'arrête dans tous les cas.
     *
     * @param dossier le dossier des fichiers de la variante essayée.
     * @return true si le modèle a répondu dans [essaiMs].
     * @throws MoteurOccupe si le moteur n'est pas devenu libre dans [attenteMs].
     */
    suspend fun essayer(
        v: Variante,
        dossier: File,
        occupe: () -> Boolean,
        attenteMs: Long = ATTENTE_LIBRE_MS,
        essaiMs: Long = ESSAI_MS,
    ): Boolean {
        // Unlike moteurLibre, a timeout here throws instead of returning false.
        if (!prendreLibre(occupe, attenteMs)) throw MoteurOccupe()
        try {
            veille.getAndSet(null)?.cancel()
            // Whatever was loaded is stopped and, unlike in moteurLibre, never reloaded.
            arreterEnFond()
            return try {
                // essaiMs bounds the launch and the question together. A timeout yields null,
                // mapped to false.
                withTimeoutOrNull(essaiMs) {
                    // Passed only as voulu, which a trial launch does not store.
                    val alias = "essai/${v.id}"
                    // Always on the CPU, with files read from dossier. essai=true leaves courant,
                    // surGpu and dernierChargementMs untouched.
                    val acces = lancer(v, Profil(v.id, 1, false), gpu = false, voulu = alias, dossier = dossier, essai = true)
                    // poserQuestion blocks on HTTP, so it runs on the IO dispatcher.
                    withContext(Dispatchers.IO) { poserQuestion(acces) }
                } ?: false
            } catch (e: CancellationException) {
                // Rethrown so that a caller's cancellation is not reported as false.
                throw e
            } catch (_: Exception) {
                // Any launch, HTTP or JSON failure counts as no answer.
                false
            } finally {
                // Le moteur d'essai s'arrête même en cas d'annulation.
                withContext(NonCancellable) { arreterEnFond() }
            }
        } finally {
            verrou.unlock()
        }
    }

    /** La question d'essai, posée au modèle vivant. Vrai s'il répond. */
    internal fun poserQuestion(a: AccesMoteur): Boolean {
        // Non-streaming, so the reply is a single JSON body. The server's alias is the model, and
        // JETONS_ESSAI caps the tokens.
        val corps = JSONObject()
            .put("model", a.alias)
            .put("max_tokens", JETONS_ESSAI)
            .put("stream", false)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "Bonjour")))
        // a.base already ends in /v1. The bearer is the random key given to the server at launch.
        val requete = HttpRequest.newBuilder(URI("${a.base}/chat/completions"))
            .header("Authorization", "Bearer ${a.cle}")
            .header("Content-Type", "application/json")
            .timeout(Duration.ofSeconds(120))
            .POST(HttpRequest.BodyPublishers.ofString(corps.toString()))
            .build()
        val r = http.send(requete, HttpResponse.BodyHandlers.ofString())
        // Any status other than 200 counts as no answer.
        if (r.statusCode() != 200) return false
        // Un message vide compte quand même si des jetons ont été produits.
        val o = JSONObject(r.body())
        // The opt calls turn a missing key into "". A body that is not JSON throws on the line
        // above.
        val contenu = o.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")
            ?.optString("content").orEmpty()
        if (contenu.isNotBlank()) return true
        // For example, empty content with completion_tokens 8 gives true. A missing usage gives 0
        // and false.
        return (o.optJSONObject("usage")?.optInt("completion_tokens", 0) ?: 0) > 0
    }

    /** Arrête le moteur (absent : sans effet) et invalide les lancements en cours. */
    fun arreter() {
        // Bumped first, so a launch that checks later sees the change and stops what it started.
        generation.incrementAndGet()
        veille.getAndSet(null)?.cancel()
        // Runs without the mutex, so it can interrupt a launch that holds it.
        arreterSansVerrou()
    }

    /**
     * The engine is stopped under the lock at the first ten-minute mark where actif returns
     * false ([tacheVeille]). A new call replaces the pending one.
     */
    fun planifierVeille(actif: () -> Boolean) {
        // LAZY : l'ancienne veille est annulée avant que la nouvelle ne démarre.
        val tache = portee.launch(start = CoroutineStart.LAZY) {
            // Cancelled during this wait whenever acces, moteurLibre, essayer or arreter runs.
            tacheVeille(actif)
        }
        veille.getAndSet(tache)?.cancel()
        // A job swapped out by a concurrent call before this start never runs its delay.
        tache.start()
    }

    /** Le GPU a échoué il y a moins de [OUBLI_ECHEC_MS]. */
    fun gpuEnEchec(): Boolean {
        // A missing file, bad JSON or missing "depuis" gives null, meaning no remembered failure.
        val depuis = runCatching { JSONObject(etat.readText()).getLong("depuis") }.getOrNull()
        // For example, a failure at t checked at t+5 h gives true, and at t+6 h false. horloge
        // must use milliseconds like OUBLI_ECHEC_MS.
        return depuis != null && horloge() - depuis < OUBLI_ECHEC_MS
    }

    /** Arrête un moteur orphelin noté dans le fichier PID. */
    fun arreterOrphelin() {
        FichierPid.arreter(fichierPid)
    }

    /** Environnement imposé au serveur : clé d'API et alias. */
    internal fun environnement(cle: String, alias: String): Map<String, String> =
        mapOf("LLAMA_API_KEY" to cle, "LLAMA_ARG_ALIAS" to alias)

    /** Arguments du serveur : le premier fichier hors « mmproj » est le modèle, un « mmproj » éventuel le projecteur. */
    internal fun arguments(v: Variante, p: Profil, port: Int, gpu: Boolean, dossier: File = dossierModeles): List<String> =
        buildList {
            // Throws NoSuchElementException when every file name starts with mmproj or the list is
            // empty.
            val modele = v.fichiers.first { !it.nom.startsWith("mmproj") }
            val projecteur = v.fichiers.firstOrNull { it.nom.startsWith("mmproj") }
            add("-m")
            // Absolute paths, because the working directory is dossierModeles while a trial reads
            // from another dossier.
            add(File(dossier, modele.nom).absolutePath)
            if (projecteur != null) {
                add("--mmproj")
                add(File(dossier, projecteur.nom).absolutePath)
            }
            add("--host")
            // Loopback only, the same address portLibre probes.
            add("127.0.0.1")
            add("--port")
            add(port.toString())
            add("--parallel")
            add(p.places.toString())
            add("--ctx-size")
            add(p.contexte.toString())
            add("--n-gpu-layers")
            add(if (gpu) "99" else "0")
            // On the CPU, the device is also disabled and the projector kept off the GPU.
            if (!gpu) {
                add("--device")
                add("none")
                add("--no-mmproj-offload")
            }
            add("--no-webui")
            add("--tts-lang")
            add("fr")
            add("--tts-voice")
            add("female")
        }

    private suspend fun lancer(
        v: Variante,
        p: Profil,
        gpu: Boolean,
        voulu: String,
        dossier: File = dossierModeles,
        essai: Boolean = false,
    ): AccesMoteur {
        // Compared at three later points to notice an arreter call.
        val g = generation.get()
        // Checked before any port or process, so a missing script fails as LANCEMENT with nothing
        // started.
        if (veilleur != null && !veilleur.isFile) {
            throw EchecMoteur(EchecMoteur.Motif.LANCEMENT, "Veilleur du moteur absent : ${veilleur.path}")
        }
        // Should another server answer on this port, the alias check in attendrePret catches it.
        val port = portLibre()
        // 24 random bytes, giving 48 hex characters.
        val cle = alea()
        // Alias aléatoire : sa présence sur /v1/models prouve que c'est bien notre serveur.
        val alias = "dalvevio-${alea()}"
        // Le veilleur reçoit le PID de l'application, puis la commande du serveur.
        val enTete = veilleur?.let { listOf("/bin/sh", it.absolutePath, ProcessHandle.current().pid().toString(), "--") }
            ?: emptyList()
        // For example, on Linux: /bin/sh veilleur.sh <app pid> -- <executable> -m …. Without a
        // veilleur, the executable comes first.
        val commande = enTete + executable.absolutePath + arguments(v, p, port, gpu, dossier)
        val processus =
            try {
                withContext(Dispatchers.IO) {
                    // Created because it is the working directory, even for trials.
                    dossierModeles.mkdirs()
                    lanceur.lancer(commande, dossierModeles, environnement(cle, alias), journal)
                }
            } catch (e: IOException) {
                throw EchecMoteur(EchecMoteur.Motif.LANCEMENT, "Moteur non lancé : ${e.message}")
            }
        // Attached at once, so toutArreter reaches the process if anything below throws.
        confinement.attacher(processus)
        val arret = { EchecMoteur(EchecMoteur.Motif.ARRETE, "Moteur arrêté pendant le chargement") }
        // arreter may have run while the process was starting, before it was attached, so it is
        // stopped here.
        if (generation.get() != g) {
            arreterEnFond()
            throw arret()
        }
        val acces = AccesMoteur("http://127.0.0.1:$port/v1", cle, alias)
        val t0 = System.nanoTime()
        // Any failure, cancellation included, first stops the process. An EchecMoteur caused by
        // arreter becomes ARRETE, which acces never retries on the CPU.
        try {
            attendrePret(processus, port, cle, alias)
        } catch (t: Throwable) {
            withContext(NonCancellable) { arreterEnFond() }
            if (t is EchecMoteur && generation.get() != g) throw arret()
            throw t
        }
        if (generation.get() != g) {
            arreterEnFond()
            throw arret()
        }
        if (!essai) {
            courant = Courant(voulu, processus, acces)
            // Measured from process start to the alias being visible. For example, 12 345 678 900
            // ns gives 12 345 ms.
            dernierChargementMs = (System.nanoTime() - t0) / 1_000_000
            surGpu = gpu
        }
        withContext(Dispatchers.IO) {
            // Recorded only after success. The lambda matches a process whose command equals the
            // executable's absolute path.
            FichierPid.noter(fichierPid, processus.toHandle()) { c -> c.info().command().orElse("") == executable.absolutePath }
        }
        return acces
    }

    // Attend que /v1/models réponde avec notre alias, tant que le processus vit et que
    // [delaiPretMs] n'est pas dépassé.
    private suspend fun attendrePret(processus: Process, port: Int, cle: String, alias: String) = withContext(Dispatchers.IO) {
        // With the default delaiPretMs this is 240 s ahead.
        val limite = System.nanoTime() + delaiPretMs * 1_000_000
        val requete = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/v1/models"))
            .header("Authorization", "Bearer $cle")
            .timeout(Duration.ofSeconds(5))
            .GET()
            .build()
        while (true) {
            // Checked first on each round, so a crash reports ARRET with its exit code.
            if (!processus.isAlive) {
                throw EchecMoteur(EchecMoteur.Motif.ARRET, "Le moteur s'est arrêté au chargement (code ${processus.exitValue()})")
            }
            // A refused connection or timeout while loading gives null, and the loop continues.
            val reponse = runCatching { http.send(requete, HttpResponse.BodyHandlers.ofString()) }.getOrNull()
            if (reponse != null && reponse.statusCode() == 200) {
                // A 200 without our alias means another server is on the port. AUTRE_SERVEUR is
                // never retried.
                if (alias !in modeles(reponse.body())) {
                    throw EchecMoteur(EchecMoteur.Motif.AUTRE_SERVEUR, "Un autre serveur répond sur le port $port : rien ne lui est envoyé")
                }
                return@withContext
            }
            // Our own server accepts our key, so 401 or 403 means another one answered.
            if (reponse?.statusCode() == 401 || reponse?.statusCode() == 403) {
                throw EchecMoteur(EchecMoteur.Motif.AUTRE_SERVEUR, "Un autre serveur refuse notre clé sur le port $port")
            }
            // Other statuses keep the loop waiting until the deadline.
            if (System.nanoTime() >= limite) throw EchecMoteur(EchecMoteur.Motif.DELAI, "Le moteur ne répond pas (voir moteur.log)")
            // Polls every 250 ms, each waiting at most 5 s.
            delay(250)
        }
    }

    internal suspend fun arreterEnFond() = withContext(Dispatchers.IO) { arreterSansVerrou() }

    private fun arreterSansVerrou() {
        // Stops every confined process, not only courant, then clears the shared state.
        confinement.toutArreter()
        courant = null
        surGpu = null
        fichierPid.delete()
    }

    private fun noterEchecGpu() {
        etat.parentFile?.mkdirs()
        // Stamped with horloge, the clock gpuEnEchec compares against. It overwrites any earlier
        // failure.
        etat.writeText(JSONObject().put("depuis", horloge()).toString())
    }

    companion object {
        /** Attente de la veille (10 min). */
        const val VEILLE_MS = 10L * 60_000
        /** Durée pendant laquelle un échec GPU est retenu (6 h). */
        const val OUBLI_ECHEC_MS = 6L * 3_600_000
        /** Délai de chargement du moteur par défaut. */
        const val DELAI_PRET_MS = 240_000L
        /** Attente du moteur libre par défaut. */
        const val ATTENTE_LIBRE_MS = 30_000L
        /** Durée maximale d'un essai par défaut. */
        const val ESSAI_MS = 5L * 60_000
        /** Jetons demandés pour la question d'essai. */
        private const val JETONS_ESSAI = 8

        /**
         * Binding port 0 gets a free port from the system, and use closes the socket before
         * returning.
         */
        private fun portLibre(): Int = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }

        private fun alea(): String {
            val o = ByteArray(24)
            SecureRandom().nextBytes(o)
            // %02x formats a negative Byte as its unsigned value, so each byte gives exactly two
            // characters.
            return o.joinToString("") { "%02x".format(it) }
        }

        /** Identifiants listés dans data (clé id) ou models (clés name et model) ; vide si le corps est illisible. */
        internal fun modeles(corps: String): Set<String> = runCatching {
            // Any parse error gives an empty set, which attendrePret treats as a missing alias.
            val o = JSONObject(corps)
            val ids = mutableSetOf<String>()
            o.optJSONArray("data")?.let { donnees ->
                for (i in 0 until donnees.length()) ids.add(donnees.optJSONObject(i)?.optString("id") ?: continue)
            }
            o.optJSONArray("models")?.let { modeles ->
                for (i in 0 until modeles.length()) {
                    val m = modeles.optJSONObject(i) ?: continue
                    // Both keys are added. A missing one adds "", which never equals an alias
                    // starting with "dalvevio-".
                    ids.add(m.optString("name"))
                    ids.add(m.optString("model"))
                }
            }
            ids.toSet()
        }.getOrDefault(emptySet())
    }
}
