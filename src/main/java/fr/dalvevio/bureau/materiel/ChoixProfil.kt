/*
 * Picks a model profile from measured hardware. On Apple Silicon, choisir uses RAM alone and
 * always enables the GPU. On Windows, it uses the largest free memory on any Vulkan adapter, and
 * falls back to CPU-only sizing by RAM when that is too small.
 */
package fr.dalvevio.bureau.materiel

import fr.dalvevio.coeur.MiseAJourBureau

/**
 * Long, so products like 20 * GIO are computed in Long without Int overflow.
 */
private const val GIO = 1024L * 1024 * 1024

/** Choisit le modèle qui convient au matériel mesuré. Pur : même entrée, même choix. */
object ChoixProfil {

    fun choisir(m: Materiel): Profil = when (m.systeme) {
        // Apple Silicon : seule la mémoire vive décide, toujours avec le GPU.
        MiseAJourBureau.Systeme.MAC_ARM64 -> when {
            m.memoireVive < 12 * GIO -> Profil("omni-standard", 2, gpu = true)
            // Example: a Mac with 16 GiB fails the 12 GiB test and passes this one, giving
            // omni-lourd with 4 places.
            m.memoireVive < 20 * GIO -> Profil("omni-lourd", 4, gpu = true)
            else -> Profil("omni-lourd", 8, gpu = true)
        }
        // Windows : c'est d'abord la mémoire Vulkan libre qui décide.
        MiseAJourBureau.Systeme.WINDOWS_X64 -> {
            val libre = libreVulkan(m)
            when {
                // Branches are tried top-down, so 6 GiB of free Vulkan memory skips this one and
                // gets the 4-place GPU profile.
                libre >= 8 * GIO -> Profil("omni-lourd", 8, gpu = true)
                libre >= 4 * GIO -> Profil("omni-lourd", 4, gpu = true)
                // Pas de GPU assez généreux : CPU seul, taillé sur la mémoire vive.
                m.memoireVive >= 16 * GIO -> Profil("omni-standard", 2, gpu = false)
                else -> Profil("omni-leger", 1, gpu = false)
            }
        }
    }

    /** Le moteur peut-il servir ? Toujours sur Mac ; sinon avec 8 Gio de mémoire vive
     *  ou 4 Gio de mémoire Vulkan libre. */
    fun peutServir(m: Materiel): Boolean =
        m.systeme == MiseAJourBureau.Systeme.MAC_ARM64 || m.memoireVive >= 8 * GIO ||
            libreVulkan(m) >= 4 * GIO

    /**
     * Non-Vulkan adapters are ignored; with none left the result is 0, which sends choisir to its
     * CPU branches.
     */
    private fun libreVulkan(m: Materiel): Long =
        m.gpus.filter { it.vulkan }.maxOfOrNull { it.memoireLibre } ?: 0
}
