/*
 * Holds an exclusive, non-blocking lock on a file so that only one process at a time claims the
 * instance. prendre opens the file and tries the lock, then keeps the channel and the lock
 * together until liberer drops both. Both methods are synchronized on the object, so the two
 * fields always change together.
 */
package fr.dalvevio.bureau

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption

/**
 * Verrou d'instance processus contre processus.
 *
 * Pose un [FileLock] exclusif et non bloquant sur [fichier]. Si l'acquisition
 * réussit, le canal et le verrou sont conservés jusqu'à [liberer] ; si elle
 * échoue, le canal ouvert est refermé et rien n'est retenu.
 */
class VerrouInstance(private val fichier: File) {

    /**
     * canal and verrou are either both null or both set, and only verrou is tested to know whether
     * the lock is held.
     */
    private var canal: FileChannel? = null
    private var verrou: FileLock? = null

    /** Vrai si le verrou est détenu à la sortie de l'appel (appels idempotents). */
    @Synchronized
    fun prendre(): Boolean {
        if (verrou != null) return true

        // The parent directories are created first because CREATE makes only the file itself; if
        // mkdirs fails, open fails with an IOException.
        fichier.absoluteFile.parentFile?.mkdirs()
        val ouvert = try {
            FileChannel.open(
                fichier.toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            )
        } catch (_: IOException) {
            return false
        }

        val pris = try {
            ouvert.tryLock()
        } catch (_: OverlappingFileLockException) {
            // Verrou déjà tenu dans ce même processus.
            null
        } catch (_: IOException) {
            null
        }

        // tryLock returns null when another process holds the lock, and the catches map
        // same-process overlap and I/O errors to null too, so this one branch covers every
        // failure.
        if (pris == null) {
            // Acquisition impossible : ce descripteur n'est plus utile, on le referme.
            runCatching { ouvert.close() }
            return false
        }

        canal = ouvert
        verrou = pris
        return true
    }

    @Synchronized
    fun liberer() {
        // Each step is wrapped on its own so a failing release still lets the channel close and
        // the fields reset; calling it when nothing is held does nothing.
        runCatching { verrou?.release() }
        runCatching { canal?.close() }
        verrou = null
        canal = null
    }
}
