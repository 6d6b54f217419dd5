package fr.dalvevio.bureau.systeme

/**
 * Le démarrage automatique de Dalvevio à l'ouverture de la session.
 */
interface Demarrage {
    /** Fait démarrer Dalvevio à l'ouverture de la session (réécrit la définition). */
    fun activer()

    /** Retire le démarrage automatique. */
    fun desactiver()

    /** Vrai si le démarrage auto est actif. */
    fun actif(): Boolean

    /** Vrai si la définition installée correspond à ce robot à cet emplacement. */
    fun aJour(): Boolean = actif()
}
