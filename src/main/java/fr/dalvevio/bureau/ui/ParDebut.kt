/*
 * Sorts items by EnCours.debut, earliest first. Any item that is not an EnCours makes the cast
 * throw ClassCastException.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.activite.EnCours

/** Comparator des tâches en cours par début. */
internal class ParDebut<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int =
        (a as EnCours).debut.compareTo((b as EnCours).debut)
}
