/*
 * Turns the engine's device listing into `Gpu` values. Only lines that match `LIGNE` entirely and
 * whose backend prefix is `MTL` or `Vulkan` are kept, and every other line is dropped.
 */
package fr.dalvevio.bureau.moteur

import fr.dalvevio.bureau.materiel.Gpu

/** Lit les accélérateurs listés par le moteur. */
object ListeDevices {

    fun lire(sortie: String): List<Gpu> =
        sortie.lineSequence().mapNotNull(::lireLigne).toList()

    private fun lireLigne(l: String): Gpu? {
        val m = LIGNE.matchEntire(l) ?: return null
        val backend = m.groupValues[1]
        if (backend !in GPU) return null
        // Free memory (group 5) is converted from MiB to bytes with `shl 20`; for example, 11731
        // MiB becomes 11731 × 1048576. The flag is true only for Vulkan.
        return Gpu(
            m.groupValues[3],
            m.groupValues[5].toLong() shl 20,
            backend == "Vulkan",
        )
    }

    // Une ligne par accélérateur, par exemple :
    //   MTL1: Apple M4 Max (98304 MiB, 92665 MiB free)
    //   Vulkan0: NVIDIA GeForce RTX 3060 (12155 MiB, 11731 MiB free)
    private val LIGNE = Regex("^\\s*([A-Za-z]+)(\\d+):\\s+(.+?)\\s+\\((\\d+) MiB, (\\d+) MiB free\\)\\s*$")

    private val GPU = setOf("MTL", "Vulkan")
}
