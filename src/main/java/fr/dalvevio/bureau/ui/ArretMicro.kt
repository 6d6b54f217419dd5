/*
 * Compose effect result that stops the given Micro on disposal.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ArretMicro(private val micro: Micro) : DisposableEffectResult {
    override fun dispose() {
        micro.arreter()
    }
}
