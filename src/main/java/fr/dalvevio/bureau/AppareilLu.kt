/*
 * Function wrapper returning the device Dalvevio reads, which may be null.
 */
package fr.dalvevio.bureau

/** L'appareil lu par Dalvevio. */
internal class AppareilLu(private val dalvevio: Dalvevio) : () -> String? {
    override fun invoke(): String? = dalvevio.appareilLu()
}
