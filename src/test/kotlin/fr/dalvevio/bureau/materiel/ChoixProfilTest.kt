/*
 * Tests ChoixProfil and ListeDevices on synthetic input. Materiel values are built from a system,
 * RAM in GiB and a GPU list, and each assertion pins the profile chosen or the verdict of
 * peutServir. The second test parses a sample device listing and checks which lines are kept and
 * how free memory is converted.
 */
package fr.dalvevio.bureau.materiel

import fr.dalvevio.bureau.moteur.ListeDevices
import fr.dalvevio.coeur.MiseAJourBureau.Systeme.MAC_ARM64
import fr.dalvevio.coeur.MiseAJourBureau.Systeme.WINDOWS_X64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ChoixProfilTest {
    /**
     * One GiB in bytes.
     */
    private val gio = 1024L * 1024 * 1024

    /**
     * No GPU list on Mac, so RAM alone has to decide.
     */
    private fun mac(ram: Long) = Materiel(MAC_ARM64, ram * gio, emptyList())

    private fun windows(ram: Long, vararg gpus: Gpu) = Materiel(WINDOWS_X64, ram * gio, gpus.toList())

    private fun vulkan(libre: Long) = Gpu("Radeon", libre * gio, vulkan = true)

    @Test
    fun `profil par paliers de memoire sur Mac, de Vulkan sur Windows, CPU a defaut, et qui peut servir`() {
        // Mac : la mémoire vive seule, GPU toujours ; bornes 12 et 20 Gio incluses au palier du dessus.
        assertEquals(Profil("omni-standard", 2, gpu = true), ChoixProfil.choisir(mac(8)))
        // 8 GiB gives standard with 2, 12 gives heavy with 4 and 20 gives heavy with 8.
        assertEquals(Profil("omni-lourd", 4, gpu = true), ChoixProfil.choisir(mac(12)))
        assertEquals(Profil("omni-lourd", 8, gpu = true), ChoixProfil.choisir(mac(20)))
        // Windows : la plus grande mémoire Vulkan libre décide ; un adaptateur non Vulkan ne compte pas.
        assertEquals(Profil("omni-lourd", 8, gpu = true), ChoixProfil.choisir(windows(8, vulkan(2), vulkan(8))))
        assertEquals(Profil("omni-lourd", 4, gpu = true), ChoixProfil.choisir(windows(8, vulkan(6))))
        val cuda = Gpu("GeForce", 12 * gio, vulkan = false)
        // The 12 GiB CUDA adapter is ignored; with only 3 GiB of Vulkan memory the result is
        // standard without GPU, despite 16 GiB of RAM.
        assertEquals(Profil("omni-standard", 2, gpu = false), ChoixProfil.choisir(windows(16, cuda, vulkan(3))))
        // Without any GPU, 15 GiB of RAM gives the light profile on CPU.
        assertEquals(Profil("omni-leger", 1, gpu = false), ChoixProfil.choisir(windows(15)))

        // A 4 GiB Mac, an 8 GiB Windows PC without GPU and a 4 GiB one with 4 GiB of Vulkan can
        // all serve; 7 GiB with only CUDA and 3 GiB of Vulkan cannot.
        assertTrue(ChoixProfil.peutServir(mac(4)))
        assertTrue(ChoixProfil.peutServir(windows(8)))
        assertTrue(ChoixProfil.peutServir(windows(4, vulkan(4))))
        assertFalse(ChoixProfil.peutServir(windows(7, cuda, vulkan(3))))
    }

    @Test
    fun `la liste des devices ne garde que MTL et Vulkan, memoire libre en octets`() {
        // The CUDA line must be dropped; the MTL line stays, with vulkan false.
        val sortie = """
            Available devices:
              MTL0: Apple M4 Max (98304 MiB, 92665 MiB free)
              CUDA0: NVIDIA GeForce RTX 3060 (12288 MiB, 11900 MiB free)
              Vulkan1: NVIDIA GeForce RTX 3060 (12155 MiB, 11731 MiB free)
        """.trimIndent()
        // Free MiB shifted left by 20 gives bytes: 11731 MiB becomes 11731 × 1048576 bytes.
        assertEquals(
            listOf(
                Gpu("Apple M4 Max", 92665L shl 20, vulkan = false),
                Gpu("NVIDIA GeForce RTX 3060", 11731L shl 20, vulkan = true),
            ),
            ListeDevices.lire(sortie),
        )
    }
}
