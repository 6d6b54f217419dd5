/*
 * Declares update install steps: prepare a download, read its version, install it, clean up.
 */
package fr.dalvevio.bureau.maj

import java.io.File

interface Installateur {
    fun preparer(telecharge: File): Result<File>
    fun versionDe(prepare: File): String?
    fun installer(prepare: File, pid: Long): Result<Unit>
    fun nettoyer(prepare: File)
}
