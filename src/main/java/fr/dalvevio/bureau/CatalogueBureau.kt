/*
 * Holds the desk-side catalogue state: CatalogueActif reads and adopts catalogues from a
 * DepotCatalogue under racine/catalogue, `courant` keeps a volatile working copy, and
 * EtatCatalogueStocke persists the update state, the last failure and a queue of model file names
 * to delete. Property order matters, because `courant` is read from `actif` and `_etat` is
 * computed from `courant`. `adopter` switches version and queues the files the new catalogue
 * drops; `retirerAnciens` later deletes them from dossierModeles. `voulues` and `insatisfaites`
 * run the same Registre plan over demands built from installed variants.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.maj.supprimerSansSuivreLesLiens
import fr.dalvevio.coeur.Bascule
import fr.dalvevio.coeur.Catalogue
import fr.dalvevio.coeur.CatalogueActif
import fr.dalvevio.coeur.ClePublique
import fr.dalvevio.coeur.Demande
import fr.dalvevio.coeur.DepotCatalogue
import fr.dalvevio.coeur.EtatCatalogue
import fr.dalvevio.coeur.Registre
import fr.dalvevio.coeur.Variante
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** État du catalogue côté poste : le catalogue actif et son état de mise à jour persisté.
 * Jamais de fetch réseau ici. */
class CatalogueBureau(
    val embarque: Catalogue,
    racine: File,
    val dossierModeles: File,
    cles: List<ClePublique>,
    versionApp: String,
) {
    val actif = CatalogueActif(embarque, DepotCatalogue(File(racine, "catalogue")), cles, versionApp)
    /** État persisté, chargé à l'ouverture. */
    private val stock = EtatCatalogueStocke(File(racine, "catalogue-etat.json"))

    /** Catalogue de travail, rafraîchi par [adopter]. */
    @Volatile
    private var courant: Catalogue = actif.courant().also {
        // Runs once during construction, with the catalogue just read from `actif`, before the
        // initial state is computed.
        Bascule.reprendre(dossierModeles, it)                              // bascule interrompue
    }

    /**
     * Must stay below `courant`, since Kotlin initialises properties in declaration order and
     * `etatInitial` compares against it.
     */
    private val _etat = MutableStateFlow(etatInitial())
    val etat: StateFlow<EtatCatalogue?> = _etat.asStateFlow()

    fun courant(): Catalogue = courant

    private fun etatInitial(): EtatCatalogue? {
        val e = stock.etat() ?: return null
        if (e.version == courant.version) return null // déjà absorbée depuis
        // A state stored as TELECHARGEMENT is republished as EN_ATTENTE, and any other state
        // passes through unchanged.
        return if (e.etat == EtatCatalogue.Etat.TELECHARGEMENT) e.copy(etat = EtatCatalogue.Etat.EN_ATTENTE) else e
    }

    /**
     * The flow and the store always receive the same value, including null.
     */
    fun noterEtat(e: EtatCatalogue?) { _etat.value = e; stock.noterEtat(e) }
    fun dernierEchec(): Pair<Int, Long>? = stock.dernierEchec()
    fun noterEchec(version: Int, le: Long) = stock.noterEchec(version, le)

    /** Absorbe le catalogue [version], puis enregistre pour le ménage les fichiers de l'ancien
     * catalogue que le nouveau n'utilise plus. */
    @Synchronized fun adopter(version: Int): Boolean {
        // The old catalogue is captured before `actif` switches, so its file names can be compared
        // with the new ones.
        val avant = courant
        if (!actif.adopter(version)) return false
        courant = actif.courant()
        val apres = noms(courant)
        // Adds to the queue rather than replacing it: with old files {a, b, c} and new files {b,
        // d}, a and c join whatever names were already pending.
        stock.noterARetirer(stock.aRetirer() + noms(avant).filter { it !in apres })
        return true
    }

    /** Retire les fichiers enregistrés qui ne servent plus au catalogue courant, et ne garde que
     * ceux encore présents après la suppression (un échec garde le nom pour la prochaine tentative).
     * Les `.part` suivent leur fichier nommé. */
    @Synchronized fun retirerAnciens() {
        val aRetirer = stock.aRetirer()
        if (aRetirer.isEmpty()) return
        val utiles = noms(courant)
        val reste = mutableSetOf<String>()
        for (nom in aRetirer) {
            // Names in use again are skipped, and so are names that are not plain file names.
            // Neither kind is added to `reste`, so both leave the queue.
            if (nom in utiles || !NOM_SIMPLE.matches(nom) || nom == "." || nom == "..") continue
            for (cible in listOf(File(dossierModeles, nom), File(dossierModeles, "$nom.part"))) {
                supprimerSansSuivreLesLiens(cible) // ne suit jamais un lien
                // A name stays queued if either the file or its `.part` companion still exists
                // after deletion.
                if (Files.exists(cible.toPath(), LinkOption.NOFOLLOW_LINKS)) reste.add(nom)
            }
        }
        // Replaces the whole queue with the names whose deletion left something behind.
        stock.noterARetirer(reste)
    }

    /**
     * Collects the file names of every variant, so a file shared between variants counts once.
     */
    private fun noms(c: Catalogue) =
        c.variantes.flatMap { v -> v.fichiers.map { it.nom } }.toSet()

    /** Identifiants des variantes que le registre planifie sur la cible donnée pour servir les
     * demandes des variantes installées. */
    fun voulues(cible: Catalogue, installees: Collection<Variante>): Set<String> =
        Registre.planifier(cible, demandes(installees)).variantes.map { it.id }.toSet()

    /**
     * Variants repeated by id count once, and each role of a variant becomes one demand at that
     * variant's niveau.
     */
    private fun demandes(installees: Collection<Variante>) = installees
        .distinctBy { it.id }
        .flatMap { v -> v.roles.map { r -> Demande("dalvevio", r, v.niveau) } }

    /** Demandes des variantes installées qui ne trouvent aucune couverture sur [cible]. */
    fun insatisfaites(cible: Catalogue, installees: Collection<Variante>): List<Demande> =
        Registre.planifier(cible, demandes(installees)).insatisfaites

    companion object {
        /** Un nom de fichier simple, jamais un chemin (pas de `/`). */
        private val NOM_SIMPLE = Regex("^[A-Za-z0-9._-]+$")

        /** Version-seuil du catalogue embarqué : la version du bureau diminuée d'un cran majeur
         * (`1.2.3` → `0.2.3`). Une version non parsable ou de majeure 0 retombe sur `0.0.0`. */
        fun versionApp(versionBureau: String): String {
            // matchEntire needs exactly three dot-separated numbers, so "2.1.0-rc" falls back to
            // "0.0.0", while "2.10.0" gives "1.10.0". The digit caps keep toInt within Int.
            val m = Regex("(\\d{1,4})\\.(\\d{1,5})\\.(\\d{1,5})").matchEntire(versionBureau.trim())
                ?: return "0.0.0"
            val (maj, min, cor) = m.destructured
            return if (maj.toInt() >= 1) "${maj.toInt() - 1}.$min.$cor" else "0.0.0"
        }
    }
}
