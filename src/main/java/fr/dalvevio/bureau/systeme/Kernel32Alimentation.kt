/*
 * JNA binding to kernel32's GetSystemPowerStatus, which fills the passed StatutAlimentation.
 * INSTANCE loads the library lazily, so touching the interface outside Windows does not fail.
 */
package fr.dalvevio.bureau.systeme

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary

/**
 * Une seule fonction de `kernel32` via JNA : l'état d'alimentation.
 */
interface Kernel32Alimentation : StdCallLibrary {
    fun GetSystemPowerStatus(statut: StatutAlimentation): Boolean

    companion object {
        // Chargée au premier appel seulement : kernel32 n'existe pas hors de Windows.
        val INSTANCE: Kernel32Alimentation by lazy { Native.load("kernel32", Kernel32Alimentation::class.java) }
    }
}
