package fr.dalvevio.coeur

/** Ce que [CatalogueActif.proposer] pense d'une enveloppe. */
sealed interface VerdictCatalogue {
    /** Enveloppe écartée ; le nom de [raison] est affiché en minuscules, `_` devenant espace. */
    data class Refuse(val raison: Raison) : VerdictCatalogue

    /** Enveloppe acceptée et retenue comme proposition. */
    data class Valide(val catalogue: Catalogue) : VerdictCatalogue

    enum class Raison {
        /** Aucune clé de confiance ne vérifie la signature. */
        SIGNATURE_INVALIDE,
        /** Le texte n'est pas un catalogue lisible. */
        ILLISIBLE,
        /** Version inférieure au catalogue en place : pas de retour en arrière. */
        VERSION_ANCIENNE,
        /** Le catalogue demande une version du bureau plus récente (`versionAppMin`). */
        APP_TROP_ANCIENNE,
    }
}
