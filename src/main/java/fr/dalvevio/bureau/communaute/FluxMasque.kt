/*
 * Wraps an input stream and rewrites it on the fly. remplir pulls one line at a time from entree,
 * remplacer substitutes the hidden bytes in that line, and both read methods then serve bytes from
 * the resulting buffer until it is used up.
 */
package fr.dalvevio.bureau.communaute

import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.min

/**
 * Remplace toutes les occurrences de [cache] par [montre] dans le flux.
 *
 * Découpe en lignes de [LIGNE_MAX] octets au plus pour borner la mémoire
 * face à une ligne sans saut ; une occurrence à cheval sur deux morceaux
 * n'est pas remplacée.
 */
internal class FluxMasque(
    private val entree: InputStream,
    private val cache: ByteArray,
    private val montre: ByteArray,
) : InputStream() {
    /**
     * tampon holds the current line after replacement and pos the next byte to hand out; fini
     * records that entree has reached end of stream.
     */
    private var tampon = ByteArray(0)
    private var pos = 0
    private var fini = false

    override fun read(): Int {
        if (!remplir()) return -1
        // Masking with 0xFF returns 0..255, so a byte equal to -1 is not mistaken for end of
        // stream.
        return tampon[pos++].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (!remplir()) return -1
        val n = min(len, tampon.size - pos)
        System.arraycopy(tampon, pos, b, off, n)
        pos += n
        return n
    }

    override fun close() {
        entree.close()
    }

    private fun remplir(): Boolean {
        // This is a loop because a chunk can come back empty, for example when the source ends
        // right after a newline; the next pass then sees fini and returns false.
        while (pos >= tampon.size) {
            if (fini) return false
            val ligne = ByteArrayOutputStream()
            while (ligne.size() < LIGNE_MAX) {
                val c = entree.read()
                if (c < 0) {
                    fini = true
                    break
                }
                ligne.write(c)
                if (c == '\n'.code) break
            }
            tampon = remplacer(ligne.toByteArray())
            pos = 0
        }
        return true
    }

    private fun remplacer(l: ByteArray): ByteArray {
        if (cache.isEmpty()) return l
        val sortie = ByteArrayOutputStream(l.size)
        var i = 0
        while (i < l.size) {
            // Scans left to right without overlap: hiding aa in aaa replaces the first two bytes
            // and leaves the last one.
            if (i + cache.size <= l.size && cache.indices.all { l[i + it] == cache[it] }) {
                sortie.write(montre)
                i += cache.size
            } else {
                sortie.write(l[i].toInt())
                i++
            }
        }
        return sortie.toByteArray()
    }

    companion object {
        const val LIGNE_MAX = 65_536
    }
}
