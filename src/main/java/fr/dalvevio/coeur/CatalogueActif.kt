package fr.dalvevio.coeur

import fr.dalvevio.coeur.VerdictCatalogue.Raison
import fr.dalvevio.coeur.VerdictCatalogue.Refuse
import fr.dalvevio.coeur.VerdictCatalogue.Valide
import org.json.JSONObject

/**
 * Le catalogue en vigueur et la dernière proposition du relais, gardés dans [depot].
 *
 * Une enveloppe est valide (à la proposition comme à la relecture du dépôt) si l'une des [cles]
 * vérifie sa signature, si [Catalogue.lire] la lit, si sa version n'est pas inférieure à celle du
 * catalogue en place (pas de retour en arrière ; la même version est valide : le bureau est à
 * jour), et, quand le catalogue porte `"versionAppMin": "a.b.c"`, si [versionApp] l'atteint.
 * [versionApp] est la version-seuil que donne `CatalogueBureau.versionApp`.
 */
class CatalogueActif(
    embarque: Catalogue,
    private val depot: DepotCatalogue,
    private val cles: List<ClePublique>,
    private val versionApp: String,
) {
    /**
     * L'adopté du dépôt, s'il est valide et pas plus ancien que l'embarqué (un bureau mis à jour
     * peut embarquer plus récent) ; sinon l'embarqué.
     */
    private var courant: Catalogue = depot.adopte()?.let { (examiner(it, embarque.version) as? Valide)?.catalogue } ?: embarque

    /** La proposition retenue, avec son enveloppe pour l'écrire à l'adoption. */
    private var propose: Pair<Enveloppe, Catalogue>? =
        depot.propose()?.let { e -> (examiner(e, courant.version) as? Valide)?.let { e to it.catalogue } }

    @Synchronized
    fun courant(): Catalogue = courant

    @Synchronized
    fun propose(): Catalogue? = propose?.second

    /** Examine [enveloppe] ; valide, elle devient la proposition retenue (et écrite). */
    @Synchronized
    fun proposer(enveloppe: Enveloppe): VerdictCatalogue {
        val verdict = examiner(enveloppe, courant.version)
        if (verdict is Valide) {
            depot.noterPropose(enveloppe)
            propose = enveloppe to verdict.catalogue
        }
        return verdict
    }

    /** Passe à la proposition de cette [version] et l'écrit ; faux si aucune proposition ne l'a. */
    @Synchronized
    fun adopter(version: Int): Boolean {
        val (enveloppe, catalogue) = propose?.takeIf { it.second.version == version } ?: return false
        depot.noterAdopte(enveloppe)
        courant = catalogue
        return true
    }

    /** [plancher] : la version la plus basse admise. */
    private fun examiner(e: Enveloppe, plancher: Int): VerdictCatalogue {
        if (cles.none { it.verifie(e.catalogue, e.signature) }) return Refuse(Raison.SIGNATURE_INVALIDE)
        val (catalogue, appMin) = try {
            Catalogue.lire(e.catalogue) to
                JSONObject(e.catalogue).optString("versionAppMin").takeIf { it.isNotEmpty() }?.let(::nombres)
        } catch (x: Exception) {
            return Refuse(Raison.ILLISIBLE)
        }
        if (catalogue.version < plancher) return Refuse(Raison.VERSION_ANCIENNE)
        if (appMin != null && inferieure(nombres(versionApp), appMin)) return Refuse(Raison.APP_TROP_ANCIENNE)
        return Valide(catalogue)
    }

    /** `1.2.3` → [1, 2, 3] ; lève une exception sur un morceau non numérique. */
    private fun nombres(v: String) = v.trim().split('.').map { it.toInt() }

    /** [a] < [b], morceau par morceau, un morceau absent valant 0. */
    private fun inferieure(a: List<Int>, b: List<Int>): Boolean {
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d < 0
        }
        return false
    }
}
