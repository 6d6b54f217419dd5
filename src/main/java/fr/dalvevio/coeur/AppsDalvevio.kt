package fr.dalvevio.coeur

import java.text.Normalizer

/** Une app du catalogue de Vea : son [nom] et son [paquet] Android. */
data class AppDalvevio(val nom: String, val paquet: String)

/** Une ligne de la liste des apps : [resume] dit où en est l'app. */
data class LigneApp(val id: String, val nom: String, val paquet: String, val resume: String)

/** Règles sur les apps : noms de paquets, comparaison des noms, liste affichée. */
object AppsDalvevio {

    /** Un nom de paquet Android : au moins deux segments, lettres, chiffres et `_`. */
    private val PAQUET = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    /** Vrai pour un nom de paquet Android, sûr aussi comme nom de fichier (`paquet.png`). */
    fun paquetValide(paquet: String?): Boolean = paquet != null && PAQUET.matches(paquet)

    /** Clef de comparaison d'un nom d'app : sans accents, casse ni espaces superflus. */
    fun normaliser(nom: String): String =
        Normalizer.normalize(nom, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
            .lowercase().trim().replace(Regex("\\s+"), " ")

    /**
     * Lignes du catalogue, puis des apps posées sur le disque absentes du catalogue, sans celles
     * que le Bureau ne sait pas [ouvrable] (selon le paquet). [installees] : paquet → nom.
     */
    fun fusionner(
        catalogue: List<AppDalvevio>,
        installees: Map<String, String>,
        ouvrable: (String) -> Boolean,
    ): List<LigneApp> {
        val connues = catalogue.distinctBy { it.paquet }
        val autres = installees.filterKeys { p -> connues.none { it.paquet == p } }
            .map { (paquet, nom) -> AppDalvevio(nom, paquet) }
        return (connues + autres).filter { ouvrable(it.paquet) }.map {
            LigneApp(it.paquet, it.nom, it.paquet, if (it.paquet in installees) "Posée sur le disque" else "À télécharger")
        }
    }

    /** Lignes dont le nom, l'identifiant, le paquet ou le résumé contient [requete] ; toutes si elle est vide. */
    fun filtrer(lignes: List<LigneApp>, requete: String): List<LigneApp> {
        val q = normaliser(requete)
        return if (q.isEmpty()) lignes
        else lignes.filter { l -> listOf(l.nom, l.id, l.paquet, l.resume).any { normaliser(it).contains(q) } }
    }
}
