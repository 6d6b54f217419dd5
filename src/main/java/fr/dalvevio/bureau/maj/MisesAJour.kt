/*
 * Drives the desktop app's automatic update cycle. An instance fetches the platform's JSON feed
 * over HTTP and turns it into a verdict through MiseAJourBureau. When auto-update is allowed, it
 * hands the package to appliquerPaquet on the IO dispatcher. tour chains one check and one apply
 * and records the outcome in three volatile fields that other threads read. demarrer repeats tour
 * in a coroutine and waits less after a deferral, an exception or a true from apresTour. The
 * companion picks the feed origin, channel and system from the environment, builds the HTTP
 * client, and holds the size caps and patterns.
 */
package fr.dalvevio.bureau.maj

import fr.dalvevio.bureau.compte.RelaisDalvevio
import fr.dalvevio.coeur.CanalApp
import fr.dalvevio.coeur.MiseAJour
import fr.dalvevio.coeur.MiseAJourBureau
import fr.dalvevio.coeur.Telechargeur
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Le cycle de la mise à jour automatique : vérifier le flux public du relais, télécharger le paquet de la
 * plateforme, et l'installer. Les décisions pures vivent dans [MiseAJourBureau] ; ICI sont cousus le réseau (OkHttp),
 * la file de téléchargement partagée ([Telechargeur]), et l'installation de bureau.
 *
 *  - JSON borné à 4 Mio ; paquet borné à 2 Gio.
 */
class MisesAJour(
    private val source: URI,
    private val canal: () -> MiseAJourBureau.Canal,
    internal val systeme: MiseAJourBureau.Systeme,
    internal val installee: String,
    internal val telechargeur: Telechargeur,
    internal val verificateur: Verificateur,
    internal val installateur: Installateur,
    internal val occupe: () -> Boolean,
    private val auto: () -> Boolean,
    private val horloge: () -> Instant = { Instant.now() },
    internal val dossier: File,
    private val http: OkHttpClient = clientHttp(),

    /**
     * Appelé par [demarrer] après chaque `tour()`. Retourne `true` pour raccourcir l'attente suivante à
     * [REESSAI_SI_OCCUPE] au lieu de l'intervalle normal. Par défaut, ne demande rien.
     */
    private val apresTour: suspend () -> Boolean = { false },
) {
    /** L'origine du flux, sans barre oblique finale. */
    internal val base: String = source.toString().trimEnd('/')

    /**
     * Observables d'état, en lecture seule de l'extérieur : écrits par [verifier] et [tour].
     */
    @Volatile
    var derniereVerification: Instant? = null
        private set

    @Volatile
    var dernierVerdict: MiseAJourBureau.Verdict? = null
        private set

    // Holds the failure from the last apply, or from a tour that threw inside demarrer; each check
    // that returns clears it, the one behind Vérifier included.
    @Volatile
    var dernierEchec: Throwable? = null
        private set

    /**
     * L'interrogation du flux : le verdict pour la version installée, sur le canal courant. Hors-ligne, 404 ou réponse en
     * erreur → `Invalide`. Met à jour les observables [derniereVerification], [dernierVerdict], et efface [dernierEchec].
     */
    suspend fun verifier(): MiseAJourBureau.Verdict = withContext(Dispatchers.IO) {
        // The verdict is built inside run so that every branch, including the offline catch,
        // reaches the same bookkeeping below.
        val verdict: MiseAJourBureau.Verdict = run {
            // canal() is called on every check, so a channel change takes effect at the next tour
            // without rebuilding this object.
            val url = MiseAJourBureau.urlFlux(base = base, canal = canal(), systeme = systeme)
            try {
                val req = Request.Builder().url(url).header("Accept", "application/json").build()
                // use closes the response on every branch; only a 2xx body is parsed, and
                // lireBorne makes a body over 4 MiB fail as an IOException, which becomes an
                // offline verdict.
                http.newCall(req).execute().use { r ->
                    if (r.code == 404) MiseAJourBureau.Verdict.Invalide(AUCUNE_PUBLIEE)
                    else if (!r.isSuccessful) MiseAJourBureau.Verdict.Invalide("HTTP ${r.code}")
                    else MiseAJourBureau.choisir(
                        json = String(lireBorne(r.body.byteStream(), TAILLE_JSON_MAX), Charsets.UTF_8),
                        systeme = systeme, courante = installee,
                    )
                }
            } catch (e: IOException) {
                // Only IOException is caught here; any other exception from choisir escapes to
                // tour and then to the loop in demarrer.
                MiseAJourBureau.Verdict.Invalide("hors ligne : ${e.message}")
            }
        }
        // Enregistrer l'état pour les observables en lecture seule.
        derniereVerification = horloge()
        dernierVerdict = verdict
        dernierEchec = null
        verdict
    }

    /**
     * Télécharge le paquet par la file partagée puis l'installe, sur `Dispatchers.IO`. L'échec est rendu dans le [Result]
     * pour que [demarrer] continue à vivre, et noté dans [dernierEchec] : l'écran le montre, installation manuelle comprise.
     */
    suspend fun appliquer(p: MiseAJourBureau.Paquet): Result<Unit> =
        withContext(Dispatchers.IO) { appliquerPaquet(p, this@MisesAJour) }.onFailure { dernierEchec = it }

    /**
     * Un passage du cycle (appelé par [demarrer], testable seul) : vérifier → télécharger+installer si l'auto-update le permet.
     * Rend le verdict. Le hook [quitter] est appelé après une application réussie.
     *
     * Remet [dernierEchec] à `null` après la vérification : un échec précédent ne reste pas affiché une fois résolu.
     */
    suspend fun tour(quitter: () -> Unit = {}): MiseAJourBureau.Verdict {
        val v = verifier()
        // auto is read on every tour; Invalide or any other non-Disponible verdict never reaches
        // the apply step.
        if (v is MiseAJourBureau.Verdict.Disponible && auto.invoke()) {
            val o = appliquer(v.paquet)
            // quitter runs only when the Result is a success; a deferred installation arrives as a
            // failure and is stored below instead.
            if (o.isSuccess) quitter()
            // Stores either a deferral or a real error, both for observers and for demarrer, which
            // tests this field for InstallationReportee.
            o.exceptionOrNull()?.let { dernierEchec = it }
        }
        // The verdict is returned even when the apply failed, so callers learn about the failure
        // only through dernierEchec.
        return v
    }

    /**
     * La boucle de vérification continue : un [tour] immédiat, puis par [intervalle]. Une panne d'un tour n'arrête pas la
     * boucle : le `try/catch Exception` borne les exceptions inattendues ; l'annulation, elle, est relayée.
     *
     * L'attente est raccourcie à [REESSAI_SI_OCCUPE] (bornée à [intervalle]) quand :
     *  1. l'installation a été reportée ([InstallationReportee]) ;
     *  2. le tour a échoué par une exception ;
     *  3. [apresTour] rend `true`.
     */
    fun demarrer(portee: CoroutineScope, intervalle: Duration = MiseAJour.INTERVALLE_VERIFICATION, quitter: () -> Unit): Job = portee.launch {
        // Recomputed on every iteration, so a shortened wait never carries over into the next
        // cycle.
        var echouePrecedent = false
        while (isActive) {
            echouePrecedent = try {
                tour(quitter)
                // A tour that completes asks for a quick retry only when its apply was deferred;
                // other apply failures keep the normal interval.
                dernierEchec is InstallationReportee
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that stopping the scope ends the loop instead of
                // being recorded as a tour failure.
                throw e
            } catch (e: Exception) { dernierEchec = e; true }
            // Le hook a son PROPRE try/catch : une panne → false (cycle standard).
            val catalogueTot = try {
                // The hook runs even after a failed tour; an exception from it only cancels its
                // own shortcut and leaves echouePrecedent untouched.
                apresTour()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { false }
            // Report OU échec OU hook : on raccourcit à REESSAI_SI_OCCUPE (borné à l'intervalle).
            val prochain = when {
                // Example: with a 6-hour interval the wait becomes 30 minutes, while with a
                // 10-minute interval minOf keeps 10 minutes, so the shortcut never lengthens a
                // wait.
                echouePrecedent -> minOf(REESSAI_SI_OCCUPE, intervalle)
                catalogueTot -> minOf(REESSAI_SI_OCCUPE, intervalle)
                else -> intervalle
            }
            // delay is cancellable, so cancelling the scope during the wait also ends the loop.
            delay(prochain.toMillis())
        }
    }

    companion object {
        /**
         * Le message « rien publié » : le relais répond 404 (aucun manifeste).
         */
        const val AUCUNE_PUBLIEE = "Aucune mise à jour publiée pour l'instant."

        /** L'origine de mise à jour par défaut. */
        const val SOURCE_RELAIS = "https://relais.example"

        /** L'attente raccourcie entre deux tours quand un nouvel essai est attendu. */
        val REESSAI_SI_OCCUPE: Duration = Duration.ofMinutes(30)

        /**
         * L'origine des mises à jour. DALVEVIO_RELEASES_URL n'est retenue qu'en développement, et seulement en https (ou en
         * http local) ; sinon [SOURCE_RELAIS].
         */
        fun source(env: Map<String, String>, developpement: Boolean): URI {
            // A missing, unparsable or refused value leads to the default origin instead of
            // throwing; the rule is the one RelaisDalvevio applies to every development address.
            if (developpement) RelaisDalvevio.admise(env["DALVEVIO_RELEASES_URL"])?.let { return URI(it) }
            // Outside development the variable is ignored entirely.
            return URI(SOURCE_RELAIS)
        }

        /**
         * La source selon la configuration du relais : le mode développement conserve DALVEVIO_RELEASES_URL en seam de test
         * local.
         */
        fun sourceDeConstruction(env: Map<String, String> = System.getenv()): URI =
            source(env, RelaisDalvevio.charger().developpement)

        /**
         * Relaye l'annulation d'une coroutine : une mise à jour en échec est tolérée et capturée, mais ne doit jamais corrompre
         * l'arrêt structuré de la portée appelante.
         */
        internal fun <T> sansAnnulation(bloc: () -> T): Result<T> {
            // runCatching also catches CancellationException, so that case is pulled out and
            // rethrown below.
            val o = runCatching(bloc)
            val e = o.exceptionOrNull()
            // Any other failure stays inside the Result for the caller to inspect.
            if (e is CancellationException) throw e
            return o
        }

        /**
         * Le canal actif : l'override `DALVEVIO_CANAL` (`beta` ou `essai`) force bêta ; sans override, le canal du relais est
         * priorisé, puis le réglage local sert de repli.
         */
        fun canal(
            env: Map<String, String>,
            reglageBeta: Boolean,
            canalRelais: CanalApp? = null,
        ): MiseAJourBureau.Canal {
            // Trimming and lowercasing let " Beta " match; any other value forces nothing and the
            // next rules decide.
            val v = env["DALVEVIO_CANAL"]?.trim()?.lowercase()
            return when {
                v == "beta" || v == "essai" -> MiseAJourBureau.Canal.BETA
                // The override is checked first and can only select beta; after it, the relay's
                // channel wins over the local setting.
                canalRelais != null -> MiseAJourBureau.Canal.de(canalRelais)
                reglageBeta -> MiseAJourBureau.Canal.BETA
                else -> MiseAJourBureau.Canal.STABLE
            }
        }

        /** Le système de CE poste, lu sur la propriété système du poste. */
        fun systemeCourant(): MiseAJourBureau.Systeme {
            val os = (System.getProperty("os.name") ?: "").lowercase()
            // Any os.name without "windows", including a missing one, maps to MAC_ARM64.
            return if ("windows" in os) MiseAJourBureau.Systeme.WINDOWS_X64 else MiseAJourBureau.Systeme.MAC_ARM64
        }

        /**
         * Le client HTTP du flux et des paquets : plafonne les délais de connexion et de lecture, suit les redirections
         * sans changer de schéma (http ↔ https).
         */
        fun clientHttp(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true).followSslRedirects(false).addInterceptor { chain -> chain.proceed(chain.request()) }
                .build()

        /** L'égalité d'empreinte en temps constant, insensible à la casse. */
        internal fun egal(a: String, b: String): Boolean =
            MessageDigest.isEqual(a.lowercase().toByteArray(Charsets.US_ASCII), b.lowercase().toByteArray(Charsets.US_ASCII))

        /**
         * Lit au plus [max] octets et ÉCHOUE si la réponse dépasse : un flux ou un relais hostile ne peut pas me faire
         * allouer un corps non borné en mémoire. Lit max+1 : s'il en sort plus de max, c'est trop.
         */
        private fun lireBorne(entree: InputStream, max: Int): ByteArray {
            // Reading max + 1 bytes tells an exact-size body from a longer one without draining
            // the stream: at 4 MiB the body passes, at 4 MiB + 1 it fails; a shorter stream simply
            // returns fewer bytes.
            val octets = entree.readNBytes(max + 1)
            if (octets.size > max) throw IOException("réponse trop longue")
            return octets
        }

        /** Borne du corps JSON du flux, utilisée par [verifier]. */
        private const val TAILLE_JSON_MAX = 4 * 1024 * 1024

        /** Le motif strict d'une empreinte SHA-256 (64 hex minuscules). */
        internal val motifSha = Regex("[0-9a-f]{64}")

        /** Le motif strict d'une version (`1.2.3`). */
        internal val motifVersion = Regex("\\d{1,6}(\\.\\d{1,6}){0,3}")

        /** Le plafond de taille d'un paquet téléchargé. */
        internal const val TAILLE_PAQUET_MAX = 2_147_483_648L        // 2 Gio
    }
}

/*
 * Runs an external command with stderr merged into stdout, draining output on a daemon thread so a
 * full pipe cannot block the child while the caller waits under a timeout.
 */

/**
 * Lance une commande externe avec un délai maximal : la sortie est lue pendant l'attente, et la
 * commande (avec ses descendants) est tuée si le délai est dépassé.
 * Retourne code + sortie (plafonnée à 65536 caractères) ; -1 en cas de délai dépassé ou d'échec de lancement.
 */
internal fun executerCommande(commande: List<String>, delaiMs: Long = 120_000): Pair<Int, String> {
    return try {
        val p = ProcessBuilder(commande).redirectErrorStream(true).start()
        // Closing stdin at once means a child that reads input sees end of stream instead of
        // hanging.
        p.outputStream.close()
        val sortie = StringBuffer()
        val lecteur = Thread {
            try {
                val r = p.inputStream.bufferedReader()
                val tampon = CharArray(8192)
                while (true) {
                    val n = r.read(tampon)
                    if (n < 0) break
                    // Appending only what fits keeps the buffer at 65536 characters at most, while
                    // reading continues so the child never blocks; with 65000 stored and n = 8192,
                    // only 536 are kept.
                    if (sortie.length < 65536) sortie.append(tampon, 0, minOf(n, 65536 - sortie.length))
                }
            } catch (e: Exception) { /* flux interrompu à la destruction */ }
        }
        lecteur.isDaemon = true
        lecteur.start()
        if (p.waitFor(delaiMs, TimeUnit.MILLISECONDS)) {
            lecteur.join(2_000)
            p.exitValue() to sortie.toString()
        } else {
            // Descendants are killed too, so processes started by the command do not outlive the
            // timeout.
            p.descendants().forEach { it.destroyForcibly() }
            p.destroyForcibly()
            -1 to "délai dépassé (${delaiMs / 1000} s) : ${commande.firstOrNull()}"
        }
    } catch (e: Exception) {
        -1 to "lancement impossible : ${e.message}"
    }
}
