/*
 * Builds and runs one instance of the desktop application. The constructor wires together, from
 * the root folder, the settings, model catalogue, engine, local HTTP gate, account client,
 * community servant, update machinery and reporter; `demarrer` then starts them in a fixed order.
 * Screens observe shared state through StateFlows: download progress, community state, pause end,
 * the models counter and the catalogue-switch flag. A few flags gate who may touch the engine and
 * the model files: `arrete`, `installationEnCours`, `basculeEnCours` and the `exclusif` mutex.
 * Gate and servant are rebuilt under this object's monitor; during an update install they stay off
 * and requested changes are only noted until `rallumer`.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.activite.ActiviteBureau
import fr.dalvevio.bureau.activite.CatalogueApps
import fr.dalvevio.bureau.activite.IconesApps
import fr.dalvevio.bureau.activite.Timings
import fr.dalvevio.bureau.communaute.Decision
import fr.dalvevio.bureau.communaute.EtatCommunaute
import fr.dalvevio.bureau.communaute.GenerateurMoteur
import fr.dalvevio.bureau.communaute.Ordonnanceur
import fr.dalvevio.bureau.communaute.Raison
import fr.dalvevio.bureau.communaute.ServantBureau
import fr.dalvevio.bureau.compte.CleAppareil
import fr.dalvevio.bureau.compte.ClientCompte
import fr.dalvevio.bureau.compte.CoffreSysteme
import fr.dalvevio.bureau.compte.ConnexionGitHub
import fr.dalvevio.bureau.compte.ConnexionGoogle
import fr.dalvevio.bureau.compte.EssaiCommunaute
import fr.dalvevio.bureau.compte.EtatCompte
import fr.dalvevio.bureau.compte.RapporteurBureau
import fr.dalvevio.bureau.compte.RelaisDalvevio
import fr.dalvevio.bureau.maj.Installateur
import fr.dalvevio.bureau.maj.InstallateurMac
import fr.dalvevio.bureau.maj.InstallateurWindows
import fr.dalvevio.bureau.maj.InstallationManuelle
import fr.dalvevio.bureau.maj.InstallationSansService
import fr.dalvevio.bureau.maj.MisesAJour
import fr.dalvevio.bureau.maj.ServicesCoupes
import fr.dalvevio.bureau.maj.Verificateur
import fr.dalvevio.bureau.maj.VerificateurMac
import fr.dalvevio.bureau.maj.VerificateurWindows
import fr.dalvevio.bureau.maj.executerCommande
import fr.dalvevio.bureau.materiel.ChoixProfil
import fr.dalvevio.bureau.materiel.Gpu
import fr.dalvevio.bureau.materiel.Materiel
import fr.dalvevio.bureau.materiel.Profil
import fr.dalvevio.bureau.moteur.AccesMoteur
import fr.dalvevio.bureau.moteur.ComparaisonNiveaux
import fr.dalvevio.bureau.moteur.ConfinementMac
import fr.dalvevio.bureau.moteur.ConfinementWindows
import fr.dalvevio.bureau.moteur.EmplacementMoteur
import fr.dalvevio.bureau.moteur.LanceurProcessus
import fr.dalvevio.bureau.moteur.ListeDevices
import fr.dalvevio.bureau.moteur.MoteurBureau
import fr.dalvevio.bureau.porte.CleApp
import fr.dalvevio.bureau.porte.ClesApps
import fr.dalvevio.bureau.porte.DemandesAcces
import fr.dalvevio.bureau.porte.PortOccupe
import fr.dalvevio.bureau.porte.PorteLocale
import fr.dalvevio.bureau.porte.SuiviPorte
import fr.dalvevio.bureau.systeme.AntiVeille
import fr.dalvevio.bureau.systeme.Demarrage
import fr.dalvevio.bureau.systeme.Sondes
import fr.dalvevio.bureau.systeme.antiVeillePourCeSysteme
import fr.dalvevio.bureau.systeme.demarragePourCeSysteme
import fr.dalvevio.bureau.systeme.estWindows
import fr.dalvevio.bureau.systeme.sondesPourCeSysteme
import fr.dalvevio.coeur.Bascule
import fr.dalvevio.coeur.CanalApp
import fr.dalvevio.coeur.Catalogue
import fr.dalvevio.coeur.ClePublique
import fr.dalvevio.coeur.ClesCatalogue
import fr.dalvevio.coeur.ClientCatalogue
import fr.dalvevio.coeur.Empreinte
import fr.dalvevio.coeur.EtatCatalogue
import fr.dalvevio.coeur.MiseAJourBureau
import fr.dalvevio.coeur.StockageCache
import fr.dalvevio.coeur.Telechargeur
import fr.dalvevio.coeur.Usage
import fr.dalvevio.coeur.Variante
import fr.dalvevio.servant.ServantRelais

import java.awt.Desktop
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.OkHttpClient

/**
 * Owns every long-lived service of a running instance; `verrou` is released only at the very end
 * of `arreter`, after every service has been told to stop.
 */
class Dalvevio(
    val racine: File,
    private val verrou: VerrouInstance,
    val journal: Journal = Journal(File(racine, "dalvevio.log")),
) {
    /**
     * SupervisorJob keeps one failing child (report loop, download, servant follower) from
     * cancelling its siblings; all of them run on the IO dispatcher and are cancelled together in
     * `arreter`.
     */
    val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val reglages = Reglages(File(racine, "reglages.json"))
    val systeme: MiseAJourBureau.Systeme = MisesAJour.systemeCourant()
    /**
     * Null when the packaged-launcher property is missing or blank, which makes `developpement`
     * true and makes `construireMisesAJour` return null.
     */
    val executableInstalle: String? = System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }
    /**
     * Without a packaged version the literal development label is used, and that same string
     * reaches `CatalogueBureau.versionApp`, the reporter and `MisesAJour`.
     */
    val version: String =
        System.getProperty("jpackage.app-version")?.takeIf { it.isNotBlank() } ?: "développement"
    val developpement: Boolean get() = executableInstalle == null

    // Le catalogue embarqué dans l'application sert de point de départ.
    val dossierModeles = Dossiers.modeles(racine)
    // Lu avant le catalogue, qui y prend la clé de développement.
    val relais = RelaisDalvevio.charger()
    /**
     * The `!!` on the bundled resource makes a build without /catalogue.json fail here at
     * construction; `catalogue` below re-reads `courant()` on every access, so it reflects
     * whatever this object currently holds.
     */
    val catalogueBureau = CatalogueBureau(
        Catalogue.lire(Dalvevio::class.java.getResource("/catalogue.json")!!.readText()),
        racine,
        dossierModeles,
        ClesCatalogue.embarquees() + listOfNotNull(relais.cleCatalogue?.let(ClePublique::base64)),
        CatalogueBureau.versionApp(version),
    )
    val catalogue: Catalogue get() = catalogueBureau.courant()

    val cacheLocal = StockageCache(File(racine, "cache"))
    /**
     * Per-app count of responses served from the local cache, incremented by the gate's
     * `marquerServie` callback; every access goes through its own monitor.
     */
    val cacheServies = HashMap<String, Int>()
    val sondes: Sondes = sondesPourCeSysteme()
    @Volatile
    private var antiVeille: AntiVeille = antiVeillePourCeSysteme()

    /**
     * Null when no engine executable is found; `moteur` is then null too, so `accesMoteur` and
     * `mesurerNiveau` throw and `noterVitesse` returns without recording.
     */
    val executableMoteur: File? = trouverMoteur()
    val moteur: MoteurBureau? = executableMoteur?.let { exe ->
        MoteurBureau(
            dossierModeles = dossierModeles,
            executable = exe,
            etat = File(racine, "echec-gpu.json"),
            lanceur = LanceurProcessus(),
            confinement = if (estWindows()) ConfinementWindows() else ConfinementMac(),
            horloge = System::currentTimeMillis,
        )
    }

    // Une mémoire illisible compte pour 0 : le démarrage n'échoue pas pour autant.
    val materiel = Materiel(
        systeme = systeme,
        memoireVive = runCatching { sondes.memoireVive() }.getOrDefault(0L),
        gpus = gpus(),
    )
    /**
     * Computed once at startup: `profilAuto.places` is the total slot count that `actif` and
     * `occupe` compare against, and `peutServir` false forces the community off in the servant's
     * conditions.
     */
    val profilAuto = ChoixProfil.choisir(materiel)
    val peutServir = ChoixProfil.peutServir(materiel)

    /**
     * The scheduler starts with `profilAuto.places` slots; a `placesCommunaute()` value below that
     * number is read elsewhere as slots in use.
     */
    val ordonnanceur = Ordonnanceur(profilAuto.places)
    val cles = ClesApps(File(racine, "apps.json"))
    val demandes = DemandesAcces(horloge = System::currentTimeMillis, cles = cles)
    val activite = ActiviteBureau(racine)
    /**
     * Called with the app name whenever the gate reports an access request; the UI replaces the
     * default, which does nothing.
     */
    @Volatile var surDemandeAcces: (String) -> Unit = {}

    /**
     * Assigned only in `ouvrirPorte` and `servicesCoupes`; null while closed, during an install,
     * or after the port was found busy.
     */
    @Volatile
    var porte: PorteLocale? = null
        internal set
    /**
     * Holds the port the last opening attempt found busy, and is reset to null after a successful
     * start.
     */
    private val _portOccupe = MutableStateFlow<Int?>(null)
    val portOccupe: StateFlow<Int?> = _portOccupe.asStateFlow()

    private val http = OkHttpClient()
    private val coffre = CoffreSysteme()
    val compte = ClientCompte(
        baseUrl = relais.adresse,
        ssl = relais.ssl,
        jetons = coffre,
        cleAppareil = CleAppareil(coffre),
        nodeName = nomAppareil(),
    )
    val github = ConnexionGitHub(relais.clientIdGitHub, http, relais.github)

    val google: ConnexionGoogle =
        ConnexionGoogle(relais.clientIdGoogle, ::ouvrirNavigateur, http, relais.clientSecretGoogle, relais.autorisation, relais.jeton)

    /**
     * The relay-side servant built with the current `servantBureau`; `occupe` reads its running
     * count.
     */
    @Volatile
    private var servant: ServantRelais? = null
    @Volatile
    var servantBureau: ServantBureau? = null
        private set
    // L'identifiant d'appareil annoncé par le dernier servant construit.
    @Volatile
    internal var appareilServi: String? = null
    /**
     * Collector copying the current servant's state into `_communaute`; it is cancelled and
     * replaced on each rebuild so only one servant feeds the flow.
     */
    private var suiviServant: Job? = null

    /**
     * Starts as waiting with reason ETEINTE and zeroed counters until the first servant publishes;
     * the reporter's `decision` lambda turns ETEINTE into null.
     */
    private val _communaute = MutableStateFlow(
        EtatCommunaute(Decision.Attendre(Raison.ETEINTE), 0, 0, 0, 0L),
    )
    val communaute: StateFlow<EtatCommunaute> = _communaute.asStateFlow()
    /**
     * Epoch millis when the user's pause ends, or null; kept here rather than in the servant so it
     * survives rebuilds and installs.
     */
    internal val _pauseJusqua = MutableStateFlow<Long?>(null)
    val pauseJusqua: StateFlow<Long?> = _pauseJusqua.asStateFlow()

    internal val telechargeur = Telechargeur()
    internal val _telechargement = MutableStateFlow<EtatTelechargement?>(null)
    val telechargement: StateFlow<EtatTelechargement?> = _telechargement.asStateFlow()

    /**
     * Polled by the downloader's cancel lambda; set by `suspendreTelechargement` and reset before
     * each new download.
     */
    @Volatile
    internal var annulerTelechargement = false

    // Incrémenté à chaque changement des modèles présents : les écrans se
    // rafraîchissent à ce signal.
    internal val _modeles = MutableStateFlow(0)
    val modelesChanges: StateFlow<Int> = _modeles.asStateFlow()

    // Vrai pendant l'installation d'une mise à jour : porte et servant restent coupés.
    private val installationEnCours = AtomicBoolean(false)

    /**
     * `rallumer` clears this flag and opens the gate on the saved port whether or not the flag was
     * set.
     */
    @Volatile internal var porteEnAttente = false  // écoute demandée pendant l'installation

    /**
     * The services handed to `InstallationSansService` along with `installationEnCours`: the servant
     * is paused and the gate closed, then restored on failure.
     */
    private val servicesCoupes: ServicesCoupes = DalvevioServicesCoupes(this)

    /**
     * Null in development, or off Windows x64 when no current bundle is found; `demarrer` and
     * `installerMaj` then skip updates.
     */
    val misesAJour: MisesAJour? = construireMisesAJour()
    /**
     * Every lambda is read at report time. Installed models are the variants that have at least
     * one file and whose files are all complete on disk. `decision` maps a waiting state to its
     * lowercase reason name; ETEINTE and any non-waiting decision give null.
     */
    private val rapporteur = RapporteurBureau(
        envoyer = compte::rapporter,
        communauteAllumee = { reglages.valeur.communaute.allumee },
        majAuto = { reglages.valeur.majAuto },
        sondes = sondes,
        appareilId = ::appareilLu,
        etatCatalogue = EtatCatalogueRapporteur(this),
        modeles = { catalogue.variantes.filter { it.fichiers.isNotEmpty() && installee(it) }.map { it.id } },
        canal = { canalEffectif() },
        versionApp = version,
        pause = {
            (_communaute.value.decision as? Decision.Attendre)
                ?.raison?.takeIf { it != Raison.ETEINTE }?.name?.lowercase()
        },
    )

    /**
     * Null where start-at-login is not supported; `premierLancement` then does nothing, and
     * `changerDemarrage` only saves the setting.
     */
    val demarrage: Demarrage? = demarragePourCeSysteme(executableInstalle)
    /**
     * Set once by `arreter`. Gate opening, servant building, engine access and catalogue rounds
     * all check it, so nothing restarts after shutdown.
     */
    private val arrete = AtomicBoolean(false)
    /**
     * Set in `demarrer`; before that, `quitter` does nothing.
     */
    @Volatile private var quitterApp: () -> Unit = {}

    // Usage exclusif du moteur : les accès ordinaires attendent sa libération.
    internal val exclusif = Mutex()

    /**
     * The arguments in order are: the variant list, the installed test, the engine-in-use test,
     * the downloader, a timed measurement, temporary-file cleanup, then the pause and resume hooks
     * around a comparison.
     */
    val comparaison = ComparaisonNiveaux(
        { catalogue.variantes },
        ::installee,
        ::variante,
        { v, progres, annule -> telechargeur.telecharger(v, dossierModeles, progres, annule) },
        { v -> mesurerNiveau(v) },
        { noms ->
            for (n in noms) {
                // Deleting both the final name and its .part removes complete and partial
                // downloads alike; a missing file just makes `delete` return false.
                File(dossierModeles, n).delete()
                File(dossierModeles, "$n.part").delete()
            }
            journal.ecrire("Comparaison : ${noms.size} fichier(s) temporaire(s) effacé(s)")
            _modeles.value += 1
        },
        // Pendant la comparaison, la communauté est mise en pause.
        {
            // Pausing with Long.MAX_VALUE holds the community off with no end time. Only the
            // servant is paused; `_pauseJusqua` keeps the user's value, which the last hook
            // restores.
            synchronized(this) {
                servantBureau?.pause(Long.MAX_VALUE)
            }
            // Re-evaluation runs in its own coroutine so the hook returns without waiting for it.
            portee.launch { servantBureau?.evaluer() }
        },
        // Ensuite, la pause choisie par l'utilisateur est rétablie.
        { pause(_pauseJusqua.value) },
    )

    // Vrai pendant un tour de catalogue : suppressions et téléchargements attendent.
    private val _bascule = MutableStateFlow(false)
    val basculeActive: StateFlow<Boolean> = _bascule.asStateFlow()
    /**
     * Wraps the flow so code reads and writes a plain Boolean while screens observe
     * `basculeActive`.
     */
    private var basculeEnCours: Boolean
        get() = _bascule.value
        set(v) {
            _bascule.value = v
        }

    // Un seul tour de catalogue à la fois.
    private val tourCatalogueEnCours = AtomicBoolean(false)
    private val essaiRemis = EssaiRemis()

    // L'essai d'une variante reçue, confié à EssaiRemis tant que Dalvevio tourne.
    internal val essai: suspend (Variante, File) -> Boolean =
        essaiRemis.garder({ arrete.get() }) { v, dossier -> EssaiDalvevio(this)(v, dossier) }

    /**
     * Built on the first catalogue round. `voulues` and `insatisfaites` both receive the variants
     * that have files all complete on disk. `livrer` routes each received variant through `essai`,
     * which measures it under `moteurLibre`. `aModifie` bumps the models counter and re-evaluates
     * the servant. `memoriserCanal` writes settings only when the channel differs, avoiding a
     * write every round.
     */
    private val tourCatalogue: TourCatalogue by lazy {
        TourCatalogue(
            base = relais.adresse.toString().trimEnd('/'),
            client = ClientCatalogue(RelaisDalvevio.clientCatalogue()),
            catalogue = catalogueBureau,
            session = ::sessionCatalogue,
            empreinte = { appareilLu()?.takeIf(Empreinte::valide) },
            voulues = { cible ->
                catalogueBureau.voulues(cible, catalogue.variantes.filter { it.fichiers.isNotEmpty() && installee(it) })
            },
            insatisfaites = { cible ->
                catalogueBureau.insatisfaites(cible, catalogue.variantes.filter { it.fichiers.isNotEmpty() && installee(it) })
            },
            bascule = Bascule(telechargeur) { v, fichier -> essai(v, fichier) },
            conditions = { ConditionsPoste.de(sondes) },
            moteurLibre = ::moteurLibre,
            occupation = ::occupationModeles,
            apres = {
                _modeles.value += 1
                portee.launch { servantBureau?.evaluer() }
            },
            journal = journal::ecrire,
            essaiRemis = essaiRemis,
            majAuto = { reglages.valeur.majAuto },
            memoriserCanal = { canal -> if (reglages.valeur.canalRelais != canal) reglages.modifier { it.copy(canalRelais = canal) } },
        )
    }

    val catalogueApps = CatalogueApps({ lireAppsRelais() })
    val icones = IconesApps(File(racine, "icones"), LireImage(this))

    // Client de l'essai communautaire ; aucune redirection n'est suivie.
    val essaiCommunaute: EssaiCommunaute by lazy {
        // Connections time out after ten seconds, and the relay's SSL context is applied only when
        // `relais.ssl` is non-null.
        val client = java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .followRedirects(java.net.http.HttpClient.Redirect.NEVER)
            .apply { relais.ssl?.let(::sslContext) }
            .build()
        EssaiCommunaute(relais.adresse, compte, client)
    }

    // Client HTTP du relais (apps, icônes), redirections suivies.
    private val httpRelais: java.net.http.HttpClient by lazy {
        // Same timeout and SSL handling as the trial client, but redirects are followed for the
        // apps list and icon downloads.
        java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
            .apply { relais.ssl?.let(this::sslContext) }
            .build()
    }

    /**
     * Manual installs run in `portee`, and the manager is given `quitter` as its closing callback.
     */
    private val installationManuelle = InstallationManuelle(portee) { quitter() }

    // Le profil automatique, avec la variante choisie à la main si le catalogue la connaît encore.
    fun profil(): Profil =
        reglages.valeur.variante
            ?.takeIf { catalogue.variante(it) != null }
            ?.let { profilAuto.copy(variante = it) }
            ?: profilAuto

    /**
     * Falls back to the first catalogue variant when the profile names an unknown one; `first()`
     * throws if the catalogue has no variants.
     */
    fun variante(): Variante = catalogue.variante(profil().variante) ?: catalogue.variantes.first()

    fun jetonsDuJour(id: String): Long = activite.jetonsDuJour(id)

    fun quitter() = quitterApp()

    /**
     * Startup order matters. The shutdown hook is registered first. `arreterOrphelin` and
     * `retirerAnciens` run next, with failures ignored. Start-at-login is applied, and the gate
     * opens before the servant is built. One coroutine rebuilds the servant on connection changes;
     * another ticks the reporter every minute after a 15-second delay, swallowing errors. Update
     * checks start last.
     */
    fun demarrer(quitter: () -> Unit) {
        quitterApp = quitter
        Runtime.getRuntime().addShutdownHook(Thread({ arreter() }, "dalvevio-arret"))
        // Memory is floored to whole GiB: 17,179,869,184 bytes logs 16, and unreadable memory (0)
        // logs 0.
        journal.ecrire(
            "Dalvevio $version démarre ($systeme, ${materiel.memoireVive / (1 shl 30)} Gio, " +
                "profil ${profilAuto.variante}/${profilAuto.places}" +
                (if (executableMoteur == null) ", moteur absent" else "") + ")",
        )
        runCatching { moteur?.arreterOrphelin() }
        runCatching { catalogueBureau.retirerAnciens() }
        premierLancement()
        demarrerPorte(reglages.valeur.port)
        reconstruireServant()
        portee.launch {
            // Because of `distinctUntilChanged`, only flips between connected and not connected
            // trigger a rebuild. A StateFlow also emits its current value on collection, so one
            // rebuild follows right after the explicit call above.
            compte.etat.map { it is EtatCompte.CONNECTE }.distinctUntilChanged().collect { reconstruireServant() }
        }
        portee.launch {
            delay(15_000)
            while (isActive) {
                runCatching { rapporteur.tic() }
                delay(60_000)
            }
        }
        // When an update launches, the callback logs it and quits the application.
        misesAJour?.demarrer(portee) {
            journal.ecrire("Mise à jour lancée : Dalvevio se ferme")
            quitter()
        }
    }

    // Au premier lancement, le réglage enregistré est appliqué au système ;
    // ensuite, le lancement au démarrage est reposé s'il n'est plus à jour.
    private fun premierLancement() {
        // Without start-at-login support the whole step is skipped.
        val d = demarrage ?: return
        // On first launch the saved preference is pushed to the system. The initialised flag is
        // saved even if that call failed, so it is not retried on later launches.
        if (!reglages.valeur.demarrageInitialise) {
            runCatching { if (reglages.valeur.demarrage) d.activer() else d.desactiver() }
                .onFailure { journal.ecrire("Lancement au démarrage non posé : ${it.javaClass.simpleName}") }
            reglages.modifier { it.copy(demarrageInitialise = true) }
        } else if (reglages.valeur.demarrage) {
            // A failing `aJour` counts as up to date, so an error never triggers a rewrite; only a
            // definite false re-activates.
            if (!runCatching { d.aJour() }.getOrDefault(true))
                runCatching { d.activer() }
                    .onFailure { journal.ecrire("Lancement au démarrage non mis à jour : ${it.javaClass.simpleName}") }
        }
    }

    /**
     * The setting and its initialised flag are saved first, so the choice persists even when the
     * system call fails or `demarrage` is null.
     */
    fun changerDemarrage(actif: Boolean) {
        reglages.modifier { it.copy(demarrage = actif, demarrageInitialise = true) }
        demarrage?.let {
            runCatching { if (actif) it.activer() else it.desactiver() }
                .onFailure { e -> journal.ecrire("Lancement au démarrage : ${e.javaClass.simpleName}") }
        }
    }

    /**
     * Synchronized on this object, as are `ouvrirPorte`, the servant builders and the pause block,
     * so gate and servant changes never interleave.
     */
    @Synchronized
    fun demarrerPorte(port: Int) {
        // Pendant une installation, l'écoute est seulement notée : elle reprend au rallumage.
        if (installationEnCours.get()) {
            porteEnAttente = true
            return
        }
        ouvrirPorte(port)
    }

    /**
     * The previous gate is stopped and cleared before the new one is built, so its port is
     * released first; after shutdown the method returns at once.
     */
    @Synchronized
    internal fun ouvrirPorte(port: Int) {
        if (arrete.get()) return
        porte?.arreter()
        porte = null
        // Each request is bracketed by `debut` and `fin`. `fin` records status, usage and the
        // current variant's level, plus speed when timings are present. `modeleId` reads the
        // variant at call time, so a variant change applies to the next request without reopening
        // the gate.
        val instance = PorteLocale(
            port = port,
            moteur = { accesMoteur() },
            ordonnanceur = ordonnanceur,
            cles = cles,
            demandes = demandes,
            notifier = { _, nom -> surDemandeAcces(nom) },
            originesPermises = { reglages.valeur.originesPermises },
            journal = journal::ecrire,
            suivi = object : SuiviPorte {
                override fun debut(app: CleApp, chemin: String): Long? =
                    activite.commencer(app.id, ActiviteBureau.type(chemin))

                override fun fin(id: Long, statut: Int, usage: Usage?, timings: Timings?) {
                    activite.terminer(id, statut, usage, variante().niveau)
                    timings?.let { noterVitesse(it) }
                }
            },
            cache = cacheLocal,
            variante = { variante().id },
            // Compte les réponses servies depuis le cache, par app.
            surCache = { app ->
                synchronized(cacheServies) {
                    // `merge` starts an app at 1 and adds 1 per later hit: three cached answers
                    // for one app leave 3.
                    cacheServies.merge(app.id, 1, Int::plus)
                }
            },
        )
        // `porte` is assigned only after `demarrer` succeeds. On PortOccupe it stays null and
        // `portOccupe` publishes the port; other exceptions propagate to the caller.
        try {
            instance.demarrer()
            porte = instance
            _portOccupe.value = null
            journal.ecrire("Porte locale : http://127.0.0.1:$port/v1")
        } catch (e: PortOccupe) {
            _portOccupe.value = port
            journal.ecrire("Porte locale : port $port occupé")
        }
    }

    /**
     * The port is saved before opening, so a busy port is still kept as the setting.
     */
    fun changerPort(port: Int) {
        reglages.modifier { it.copy(port = port) }
        demarrerPorte(port)
    }

    /**
     * Scans at most the next 50 ports above `depuis`, capped at 65535, and returns the first one
     * that binds: from 8080 it tries 8081 through 8130. Returns null when none binds, and also
     * when `depuis` is 65535, which makes the range empty.
     */
    fun portLibre(depuis: Int): Int? = ((depuis + 1)..minOf(depuis + 50, Reglages.PORT_MAX)).firstOrNull(::libre)

    /**
     * A port counts as free when a backlog-1 socket binds on loopback and is closed again at once;
     * any exception means busy.
     */
    private fun libre(port: Int): Boolean = runCatching {
        ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).use { true }
    }.getOrDefault(false)

    /**
     * Does nothing without an engine. Load time and GPU flag come from the engine's latest load,
     * and a null `surGpu` is recorded as false.
     */
    fun noterVitesse(t: Timings, v: Variante = variante()) {
        val moteur = moteur ?: return
        activite.noterVitesse(v.id, t, moteur.dernierChargementMs, moteur.surGpu == true)
    }

    /**
     * Every file must exist with exactly the catalogue size, so a partial or oversized file fails.
     * A variant with no files passes, which is why callers listing installed models also require
     * non-empty file lists.
     */
    fun installee(v: Variante): Boolean = v.fichiers.all { File(dossierModeles, it.nom).isFile && File(dossierModeles, it.nom).length() == it.taille }

    // Moteur en usage : places locales prises, ou communauté engagée.
    internal fun actif(): Boolean {
        // Active when community slots are below the profile total (for example 3 of 4), or when
        // the current servant has requests running or slots held; without a servant only the first
        // test counts.
        val c = servantBureau?.etat?.value
        return ordonnanceur.placesCommunaute() < profilAuto.places ||
            c != null && (c.enCours > 0 || c.places > 0)
    }

    /**
     * Checks run in order: shutdown, install, engine present. It then waits out any exclusive use
     * by taking the mutex and releasing it immediately, so the lock is not held during the access.
     * Profile and variant are read only after that wait, so a change made meanwhile is seen;
     * `planifierVeille` is called with `actif` once access is granted.
     */
    suspend fun accesMoteur(niveau: Variante? = null): AccesMoteur {
        if (arrete.get()) throw IOException("Dalvevio s'arrête.")
        if (installationEnCours.get()) {
            throw IOException("Mise à jour de Dalvevio en cours : réessaie dans un instant.")
        }
        val moteur = moteur ?: throw IOException("Moteur absent de cette installation de Dalvevio.")
        // Attend la fin d'un usage exclusif du moteur en cours.
        exclusif.withLock {}
        val p = profil()
        val v = niveau ?: variante()
        if (!installee(v)) {
            throw IOException("Modèle non téléchargé : ouvre Dalvevio, onglet Modèle.")
        }
        val acces = moteur.acces(v, p)
        moteur.planifierVeille(::actif)
        return acces
    }

    /**
     * Always downloads the current variant. Progress updates the state with `enCours` true, and
     * success and failure both end with the bytes actually on disk from `dejaRecu`. Cancellation
     * is rethrown so it is not reported as an error, and a user-requested stop leaves the error
     * null. Every non-cancelled run then bumps the models counter and re-evaluates the servant.
     */
    fun telecharger() {
        // Pas de second téléchargement tant qu'un premier est en cours.
        _telechargement.value?.let { if (it.enCours) return }
        val v = variante()
        // Catalogue en cours de basculement : l'écran le dit.
        if (basculeEnCours) {
            // A state with `enCours` false and a message lets the screen show why, without
            // starting a download.
            _telechargement.value = EtatTelechargement(v.id, 0, v.taille, false,
                "Mise à jour du modèle en cours : réessaie dans un instant.")
            return
        }
        annulerTelechargement = false
        _telechargement.value = EtatTelechargement(v.id, 0, v.taille, true)
        portee.launch {
            try {
                telechargeur.telecharger(v, dossierModeles, { recu ->
                    _telechargement.value = EtatTelechargement(v.id, recu, v.taille, true)
                }, { annulerTelechargement })
                // Installed: nothing left to show; paused: the bytes on disk, for a later resume.
                _telechargement.value = if (installee(v)) null else EtatTelechargement(v.id, dejaRecu(v), v.taille, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _telechargement.value = EtatTelechargement(v.id, dejaRecu(v), v.taille, false,
                    if (annulerTelechargement) null else e.message ?: e.javaClass.simpleName)
            }
            _modeles.value += 1
            servantBureau?.evaluer()
        }
    }

    /** Télécharge la variante [v] fichier par fichier ([TelechargementVariante]), un téléchargement à la fois. */
    fun telecharger(v: Variante) {
        if (_telechargement.value?.enCours == true || basculeEnCours) return
        annulerTelechargement = false
        _telechargement.value = EtatTelechargement(v.id, dejaRecu(v), v.taille, true)
        portee.launch(Dispatchers.IO) { TelechargementVariante(this@Dalvevio, v).executer() }
    }

    /**
     * The downloader sees the flag through its cancel lambda and returns early; the state then
     * keeps the bytes on disk, with no error shown.
     */
    fun suspendreTelechargement() {
        annulerTelechargement = true
    }

    /**
     * Ignored while a download runs. Choosing the automatic profile's variant stores null, so
     * `profil()` follows `profilAuto` again; any other id is stored and only used while the
     * catalogue knows it.
     */
    fun changerVariante(id: String) {
        if (_telechargement.value?.enCours == true) return
        // Revenir au profil choisi par la machine remet le réglage à zéro.
        reglages.modifier { it.copy(variante = id.takeIf { id != profilAuto.variante }) }
        // Clearing the download state keeps the previous variant's progress off the screen.
        _telechargement.value = null
        _modeles.value += 1
        servantBureau?.evaluer()
    }

    // Une mesure chronométrée d'une variante, notée comme vitesse observée.
    private suspend fun mesurerNiveau(v: Variante) {
        // Measures `v` even when it is not the active variant and without checking installation;
        // the blocking measurement runs on the IO dispatcher and its timings are stored under `v`.
        val moteur = moteur ?: throw IOException("Moteur absent de cette installation de Dalvevio.")
        val acces = moteur.acces(v, profil())
        val t = withContext(Dispatchers.IO) {
            MesurerNiveau(acces)()
        }
        noterVitesse(t, v)
        journal.ecrire("Comparaison : ${v.id} mesuré")
        moteur.planifierVeille(::actif)
    }

    /**
     * Refuses when `v` is the active variant or while a comparison or catalogue switch is running.
     */
    fun supprimer(v: Variante) {
        if (v.id == variante().id || comparaison.enCours || basculeEnCours) return
        // Seuls les fichiers que la variante active n'utilise pas sont supprimés.
        val courant = variante().fichiers.map { it.nom }.toSet()
        (v.fichiers.map { it.nom }.filter { it !in courant })
            .forEach { nom ->
                File(dossierModeles, nom).delete()
                File(dossierModeles, "$nom.part").delete()
            }
        journal.ecrire("Modèle ${v.id} supprimé")
        _modeles.value += 1
    }

    /**
     * Per file, takes the final file's size, else the .part size, else 0: one 4 GB file finished
     * plus a second file with 1 GB partial gives 5 GB.
     */
    fun dejaRecu(v: Variante): Long = v.fichiers.sumOf { fichier ->
        val final = File(dossierModeles, fichier.nom)
        if (final.isFile) final.length()
        else File(dossierModeles, "${fichier.nom}.part").takeIf(File::isFile)?.length() ?: 0L
    }

    val etatCatalogue: StateFlow<EtatCatalogue?> get() = catalogueBureau.etat

    // Sans état du catalogue, l'état se déduit du téléchargement en cours.
    fun etatCatalogue(): EtatCatalogue = catalogueBureau.etat.value ?: run {
        val t = _telechargement.value
        // The percentage uses integer division: 1.5 GB of 4 GB gives 37, and a zero total gives 0
        // instead of dividing by zero.
        when {
            t == null -> EtatCatalogue(catalogue.version, EtatCatalogue.Etat.OK, 0, null)
            t.erreur != null -> EtatCatalogue(catalogue.version, EtatCatalogue.Etat.ECHEC, 0, t.erreur)
            else -> EtatCatalogue(
                catalogue.version,
                if (t.enCours) EtatCatalogue.Etat.TELECHARGEMENT else EtatCatalogue.Etat.EN_ATTENTE,
                if (t.total > 0L) (t.recu * 100 / t.total).toInt() else 0,
                null,
            )
        }
    }

    /**
     * Passed to the catalogue round as its `occupe` test. The first matching reason wins (install,
     * then download, then comparison); null means none is under way.
     */
    internal fun occupationModeles(): String? =
        when {
            installationEnCours.get() -> "Mise à jour de Dalvevio en cours"
            _telechargement.value?.enCours == true -> "Téléchargement du modèle en cours"
            comparaison.enCours -> "Comparaison des niveaux en cours"
            else -> null
        }

    // La session du compte pour le catalogue, si les rapports sont permis et un compte présent.
    internal fun sessionCatalogue(): String? =
        if (rapporteur.permis() && compte.etat.value != EtatCompte.ABSENT) {
            // A failing session call gives null rather than failing the round.
            runCatching { compte.session() }.getOrNull()
        } else {
            null
        }

    // Exécute bloc sous le verrou exclusif, moteur libéré ; sans moteur, bloc s'exécute directement.
    internal suspend fun moteurLibre(bloc: suspend () -> Unit): Boolean {
        // With no engine there is nothing to free, so the block runs at once and counts as
        // success.
        val moteur = moteur ?: run {
            bloc()
            return true
        }
        // Holding `exclusif` for the whole call makes `accesMoteur` callers wait. The engine's
        // `moteurLibre` receives the active variant only if installed, plus profile, activity and
        // busy tests, and its result is returned.
        return exclusif.withLock {
            moteur.moteurLibre({ variante().takeIf { installee(it) } }, ::profil, ::occupe, ::actif) { bloc() }
        }
    }

    /**
     * A channel recorded from the relay wins; otherwise the beta toggle picks BETA or STABLE.
     */
    private fun canalEffectif(): CanalApp =
        reglages.valeur.canalRelais ?: if (reglages.valeur.canalBeta) CanalApp.BETA else CanalApp.STABLE

    // Un tour de catalogue. `true` : l'appelant doit réessayer tôt. Les erreurs
    // sont journalisées, l'annulation de la coroutine est propagée.
    suspend fun tourCatalogue(): Boolean {
        // Skips after shutdown, when automatic updates are off, or when another round already
        // holds the flag; `compareAndSet` makes check and claim atomic. The switch flag stays
        // raised for the whole round, the round is told to stop once `arrete` turns true, and both
        // flags are cleared in `finally` whatever the outcome.
        if (arrete.get()) return false
        if (!reglages.valeur.majAuto) return false
        if (!tourCatalogueEnCours.compareAndSet(false, true)) return false
        basculeEnCours = true
        return try {
            tourCatalogue.tour { arrete.get() }.reessayerTot
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            journal.ecrire("Catalogue : tour interrompu (${e.javaClass.simpleName})")
            false
        } finally {
            basculeEnCours = false
            tourCatalogueEnCours.set(false)
        }
    }

    /**
     * Any error reading the device id gives null.
     */
    internal fun appareilLu(): String? = runCatching { compte.appareilId() }.getOrNull()

    // Pas de reconstruction pendant une installation : le rallumage s'en charge.
    @Synchronized
    private fun reconstruireServant() {
        if (installationEnCours.get()) return
        construireServant()
    }

    @Synchronized
    internal fun construireServant() {
        // After shutdown nothing is built. Otherwise the old servant is stopped and a fresh
        // anti-sleep object taken before the new pair is created.
        if (arrete.get()) return
        servantBureau?.arreter()
        antiVeille = antiVeillePourCeSysteme()
        // Seul un identifiant d'appareil bien formé est annoncé au relais.
        val appareil = appareilLu()?.takeIf { Regex("[A-Za-z0-9_-]{1,64}").matches(it) }
        // `appareilServi` feeds the `prete` test below, so a missing or malformed id keeps the
        // servant unready even when connected: a 65-character id, or one containing a dot, is
        // dropped.
        appareilServi = appareil
        // Le servant lit la capacité du bureau, construit juste après lui.
        lateinit var bureau: ServantBureau
        // `capacite` reads `bureau` only when invoked, which is after the assignment below;
        // invoking it earlier would throw because the lateinit is still unset.
        val servantRelais = ServantRelais(
            baseUrl = relais.adresse,
            sessions = compte,
            generateur = GenerateurMoteur(moteur = { accesMoteur() }),
            cleAppareil = appareil,
            capacite = { bureau.capacite(profil()) },
            ssl = relais.ssl,
            journal = journal::ecrire,
        )
        // Conditions are recomputed on every read, so settings changes apply without a rebuild; a
        // machine that cannot serve gets `allumee` false whatever the setting says.
        bureau = ServantBureau(
            servant = servantRelais,
            ordonnanceur = ordonnanceur,
            sondes = sondes,
            antiVeille = antiVeille,
            reglages = {
                val reglage = reglages.valeur.communaute
                // Une machine qui ne peut pas servir reste éteinte pour la communauté.
                (if (peutServir) reglage else reglage.copy(allumee = false))
                    .versConditions(profilAuto.places)
            },
            compte = { compte.etat.value is EtatCompte.CONNECTE && appareilServi != null },
            modele = { moteur != null && installee(variante()) },
            journal = journal::ecrire,
        )
        _pauseJusqua.value?.let { bureau.pause(it) }  // une pause survit à la reconstruction
        servant = servantRelais
        servantBureau = bureau
        // The old collector is cancelled first, so a stopped servant's state cannot overwrite the
        // new one's.
        suiviServant?.cancel()
        suiviServant = portee.launch {
            bureau.etat.collect { _communaute.value = it }
        }
        // Shutdown is rechecked after building, since `arreter` is not synchronized and may have
        // run meanwhile; the new servant is then stopped instead of started.
        if (arrete.get()) {
            bureau.arreter()
            return
        }
        bureau.demarrer()
    }

    /**
     * The value is always saved so `construireServant` can reapply it later. The `return` inside
     * `synchronized` leaves `pause` entirely, so during an install no evaluation is launched;
     * otherwise evaluation runs outside the monitor.
     */
    fun pause(jusqua: Long?) {
        synchronized(this) {
            _pauseJusqua.value = jusqua
            // Pendant une installation, la pause est seulement notée.
            if (installationEnCours.get()) return
            servantBureau?.pause(jusqua)
        }
        portee.launch { servantBureau?.evaluer() }
    }

    /**
     * One hour is 3,600,000 ms from now.
     */
    fun pauseUneHeure() = pause(System.currentTimeMillis() + 3_600_000L)

    // Jusqu'au lendemain 8 h, heure locale.
    fun pauseJusquaDemain() = pause(
        LocalDate.now().plusDays(1).atTime(8, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(),
    )

    // L'heure de fin de pause, précédée de « demain » si elle n'est pas aujourd'hui.
    fun finDePause(): String? {
        // Null when there is no pause or its end has already passed.
        val jusqua = _pauseJusqua.value ?: return null
        if (jusqua <= System.currentTimeMillis()) return null
        val instant = Instant.ofEpochMilli(jusqua).atZone(java.time.ZoneId.systemDefault())
        val heure = instant.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))
        // Any end date other than today gets the prefix: a one-hour pause set at 23:30 ends at
        // 00:30 and shows as demain 00:30.
        return if (instant.toLocalDate() == LocalDate.now()) heure
        else "demain $heure"
    }

    /**
     * The function receives the stored community settings and its result is saved; evaluation then
     * runs asynchronously.
     */
    fun changerCommunaute(f: (CommunauteStockee) -> CommunauteStockee) {
        reglages.modifier { it.copy(communaute = f(it.communaute)) }
        portee.launch { servantBureau?.evaluer() }
    }

    fun lireCompte() = compte.compte()

    // La liste des apps publiée par le relais ; null si le relais ne répond pas 200.
    private fun lireAppsRelais(): String? {
        // A blocking send on the caller's thread; network exceptions propagate to `CatalogueApps`.
        // A 200 body is also passed to `icones` before being returned.
        val base = relais.adresse.toString().trimEnd('/')
        val r = httpRelais.send(
            java.net.http.HttpRequest.newBuilder(URI("$base/dalvevio/apps"))
                .timeout(java.time.Duration.ofSeconds(15))
                .GET().build(),
            java.net.http.HttpResponse.BodyHandlers.ofString(),
        )
        val contenu = if (r.statusCode() == 200) r.body() else null
        contenu?.let(icones::noterCatalogue)
        return contenu
    }

    /**
     * Fetches raw bytes from a full address with the relay client; any non-200 status gives null,
     * while network errors propagate.
     */
    internal fun lireImage(adresse: String): ByteArray? {
        val r = httpRelais.send(
            java.net.http.HttpRequest.newBuilder(URI(adresse))
                .timeout(java.time.Duration.ofSeconds(15))
                .GET().build(),
            java.net.http.HttpResponse.BodyHandlers.ofByteArray(),
        )
        return if (r.statusCode() == 200) r.body() else null
    }

    /**
     * Returns null in development, and off Windows x64 when no current bundle is found. The
     * installer is wrapped with `servicesCoupes` and `installationEnCours`, and checker and
     * installer are chosen by the same system test. The channel lambda reads settings on each
     * call.
     */
    private fun construireMisesAJour(): MisesAJour? {
        if (developpement) return null
        val env = System.getenv()
        val installateur: Installateur = if (systeme == MiseAJourBureau.Systeme.WINDOWS_X64) InstallateurWindows()
        else InstallateurMac(InstallateurMac.bundleCourant() ?: return null)
        // Porte, servant et moteur sont coupés pendant l'installation.
        val installateurGarde = InstallationSansService(installateur, servicesCoupes, installationEnCours)
        val verificateur: Verificateur =
            if (systeme == MiseAJourBureau.Systeme.WINDOWS_X64) VerificateurWindows() else VerificateurMac()
        return MisesAJour(
            MisesAJour.source(env, relais.developpement),
            { MisesAJour.canal(env, reglages.valeur.canalBeta, reglages.valeur.canalRelais) },
            systeme,
            version,
            Telechargeur(MisesAJour.clientHttp()),
            verificateur,
            installateurGarde,
            ::occupe,
            { reglages.valeur.autoInstallation },
            dossier = File(racine, "maj"),
            apresTour = { tourCatalogue() },
        )
    }

    // Vrai tant qu'une inférence tourne ou que des places communautaires sont prises.
    fun occupe(): Boolean =
        (servantBureau?.etat?.value?.enCours ?: 0) > 0 || (servant?.enCours ?: 0) > 0 ||
            ordonnanceur.placesCommunaute() < profilAuto.places

    // Installation demandée depuis l'écran, menée par InstallationManuelle.
    suspend fun installerMaj(p: MiseAJourBureau.Paquet): Result<Unit> {
        // Fails at once when updates are unavailable; otherwise suspends until the manual-install
        // manager's deferred result completes.
        val maj = misesAJour ?: return Result.failure(IOException("Mises à jour indisponibles."))
        return installationManuelle.lancer { InstallerMaj(maj, p)() }.await()
    }

    fun arreter() {
        // `compareAndSet` lets only the first caller proceed, whether that is the shutdown hook or
        // an explicit call.
        if (!arrete.compareAndSet(false, true)) return
        // Chaque arrêt est tenté même si le précédent échoue.
        runCatching { servantBureau?.arreter() }
        runCatching { porte?.arreter() }
        runCatching { moteur?.arreter() }
        runCatching { antiVeille.relacher() }
        // Cancelling the scope ends the report loop, the servant follower, running downloads and
        // the connection watcher.
        runCatching { portee.cancel() }
        journal.ecrire("Dalvevio arrêté")
        // The instance lock is released last, after every service has been stopped and the stop
        // logged.
        verrou.liberer()
    }

    /**
     * Runs during construction, before `moteur` exists; it relies only on `developpement`, whose
     * backing value is initialised earlier.
     */
    private fun trouverMoteur(): File? = EmplacementMoteur.trouver(
        EmplacementMoteur.dossiers(
            ressources = System.getProperty("compose.application.resources.dir"),
            developpement = developpement,
            dossierDev = System.getProperty("dalvevio.moteur.dossier"),
            ici = File(System.getProperty("user.dir")),
            windows = estWindows(),
        ),
        estWindows(),
    )

    /**
     * Only on Windows with an engine: runs it with --list-devices under a 20-second limit and
     * parses the `second` element of the result. Any failure, and every other system, gives an
     * empty list.
     */
    private fun gpus(): List<Gpu> {
        val exe = executableMoteur ?: return emptyList()
        if (!estWindows()) return emptyList()
        return runCatching {
            ListeDevices.lire(executerCommande(listOf(exe.path, "--list-devices"), 20_000).second)
        }.getOrDefault(emptyList())
    }

    // Le nom d'hôte du poste, sans domaine ; à défaut « PC » ou « Mac ».
    internal fun nomAppareil(): String =
        runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }
            .getOrNull()?.takeIf { it.isNotBlank() }?.take(60)
            ?: if (estWindows()) "PC" else "Mac"

    // Ouvre l'adresse dans le navigateur ; hors Windows, repli sur /usr/bin/open.
    fun ouvrirNavigateur(u: URI) {
        // If the desktop browse call fails, non-Windows systems try the open command. On Windows
        // the failure is dropped, and a failing open is ignored too.
        runCatching { Desktop.getDesktop().browse(u) }.onFailure {
            if (!estWindows()) runCatching { ProcessBuilder("/usr/bin/open", u.toString()).start() }
        }
    }

}
