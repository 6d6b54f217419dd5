/*
 * Function wrapper passing each text line straight to Journal.ecrire, unchanged.
 */
package fr.dalvevio.bureau

/** Écrit une ligne au [Journal]. */
internal class EcrireJournal(private val journal: Journal) : (String) -> Unit {
    override fun invoke(texte: String) = journal.ecrire(texte)
}
