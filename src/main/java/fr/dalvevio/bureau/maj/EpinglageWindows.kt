/*
 * Holds the expected publisher identity required to proceed with an automatic update: publisher
 * name, identity EKU, root certificate name and optional issuer organisation.
 */
package fr.dalvevio.bureau.maj

/**
 * Épinglage de l'identité de l'éditeur attendue pour engager la mise à jour automatique.
 */
data class EpinglageWindows(
    val editeur: String = EDITEUR_PROVISOIRE,
    val ekuIdentite: String = "",
    val racine: String = RACINE_MICROSOFT,
    val organisationEmetteur: String? = ORGANISATION_MICROSOFT,
) {
    /**
     * Defaults for the constructor parameters, so an instance built without arguments pins these
     * values.
     */
    companion object {
        const val EDITEUR_PROVISOIRE = "Jean Exemple"
        const val RACINE_MICROSOFT = "Microsoft Identity Verification Root Certificate Authority 2020"
        const val ORGANISATION_MICROSOFT = "Microsoft Corporation"
    }
}
