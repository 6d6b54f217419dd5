/*
 * Function wrapper that lets callers open a URI without holding Dalvevio itself.
 */
package fr.dalvevio.bureau

import java.net.URI

/** Ouvre une adresse dans le navigateur (délégué à Dalvevio). */
internal class OuvrirNavigateur(private val dalvevio: Dalvevio) : (URI) -> Unit {
    override fun invoke(uri: URI) = dalvevio.ouvrirNavigateur(uri)
}
