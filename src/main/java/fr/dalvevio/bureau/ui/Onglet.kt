/*
 * Lists the app's tabs, each with a title and an icon, and picks the first tab shown from the
 * DALVEVIO_ONGLET environment variable.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.ui.graphics.vector.ImageVector

enum class Onglet(val titre: String, val icone: ImageVector) {
    ACCUEIL("Accueil", Icones.accueil),
    MODELES("Modèles", Icones.memoire),
    APPS("Apps", Icones.apps),
    SERVEURS("Partage", Icones.nuage),
    ESSAI("Essai", Icones.bulle);

    /**
     * An unset or unknown value falls back to ACCUEIL. For example, " modeles " is trimmed and
     * matches MODELES.
     */
    companion object {
        /**
         * Onglet imposé au lancement par DALVEVIO_ONGLET, sans tenir compte de la
         * casse ; l'accueil sinon.
         */
        fun initial(): Onglet =
            System.getenv("DALVEVIO_ONGLET")?.trim()
                ?.let { nom -> entries.firstOrNull { it.name.equals(nom, ignoreCase = true) } }
                ?: ACCUEIL
    }
}
