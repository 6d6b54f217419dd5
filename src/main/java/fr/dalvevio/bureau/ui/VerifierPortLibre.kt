/*
 * Forwards the requested port to Dalvevio.portLibre and returns its result unchanged.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio

suspend fun verifierPortLibre(dalvevio: Dalvevio, port: Int): Int? = dalvevio.portLibre(port)
