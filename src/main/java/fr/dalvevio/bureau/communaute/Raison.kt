/*
 * Lists why the gateway can be paused, keeping account refusal and model problems as separate
 * cases.
 */
package fr.dalvevio.bureau.communaute

/**
 * Pourquoi la passerelle est en pause.
 */
enum class Raison {
    ETEINTE, PAUSE, UTILISATION, BATTERIE, SURCHAUFFE, HORS_PLAGE, PLAFOND,
    /** Refus lié au compte. */
    COMPTE,
    /** Problème de modèle, distinct du refus de compte. */
    MODELE,
}
