package fr.dalvevio.bureau.systeme

import fr.dalvevio.bureau.communaute.EtatSysteme

/**
 * Les sondes système : batterie, secteur, inactivité, thermique, heure, mémoire vive.
 */
interface Sondes {
    /** L'instantané vivant : batterie/secteur, inactivité, thermique, heure. */
    fun etat(): EtatSysteme

    /** La mémoire vive machine, en octets. */
    fun memoireVive(): Long
}
