/*
 * Wall-clock milliseconds since the Unix epoch, exposed as a () -> Long function value.
 */
package fr.dalvevio.bureau

/** L'horloge murale, en millisecondes. */
internal object TempsMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
