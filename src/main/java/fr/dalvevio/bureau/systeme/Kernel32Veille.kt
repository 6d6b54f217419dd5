/*
 * JNA binding for SetThreadExecutionState, which AntiVeilleWindows calls with its ES_ flag
 * combinations.
 */
package fr.dalvevio.bureau.systeme

import com.sun.jna.win32.StdCallLibrary

/**
 * `SetThreadExecutionState` de `kernel32` via JNA, chargée au premier ordre de [AntiVeilleWindows].
 */
internal interface Kernel32Veille : StdCallLibrary {
    fun SetThreadExecutionState(drapeaux: Int): Int
}
