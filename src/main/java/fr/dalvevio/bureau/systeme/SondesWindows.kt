/*
 * Builds an EtatSysteme snapshot on Windows from the last input time and the power status, and
 * reads total physical memory separately. etat() passes the raw 32-bit ticks and unsigned power
 * bytes to the pure helpers inactifMs and alimentation, so the arithmetic can be checked without
 * native calls. A failed native call never throws: it yields zero idle time, not on mains with no
 * percentage, or zero memory.
 */
package fr.dalvevio.bureau.systeme

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinUser
import fr.dalvevio.bureau.communaute.EtatSysteme
import fr.dalvevio.bureau.communaute.Thermique
import java.time.LocalTime

/**
 * Sondes Windows : inactivité, alimentation et mémoire vive lues via JNA
 * ([User32], [Kernel32]) ; pas de sonde thermique.
 */
class SondesWindows : Sondes {

    override fun etat(): EtatSysteme {
        val info = WinUser.LASTINPUTINFO()
        val inactiviteMs = if (User32.INSTANCE.GetLastInputInfo(info)) {
            // Both ticks arrive as signed Int, and inactifMs treats them as unsigned; for example,
            // now 1000 and last input 400 give 600 ms.
            inactifMs(Kernel32.INSTANCE.GetTickCount(), info.dwTime)
        } else {
            0L // échec de l'appel natif : inactivité nulle
        }
        val etatAlim = StatutAlimentation()
        val (surSecteur, pourcentage) = if (Kernel32Alimentation.INSTANCE.GetSystemPowerStatus(etatAlim)) {
            // Masking with 0xFF turns the signed byte back into 0..255, so -1 becomes 255.
            alimentation(
                etatAlim.ACLineStatus.toInt() and 0xFF,
                etatAlim.BatteryLifePercent.toInt() and 0xFF,
            )
        } else {
            false to null // alimentation indéterminée: on ne prétend pas sur secteur
        }
        return EtatSysteme(
            secteur = surSecteur,
            batterie = pourcentage,
            inactifMs = inactiviteMs,
            thermique = Thermique.INCONNU, // aucune sonde thermique sous Windows
            heure = LocalTime.now(),
        )
    }

    /** Mémoire vive totale en octets via `GlobalMemoryStatusEx`, `0` en cas d'échec. */
    override fun memoireVive(): Long {
        val m = WinBase.MEMORYSTATUSEX()
        return if (Kernel32.INSTANCE.GlobalMemoryStatusEx(m)) {
            m.ullTotalPhys.toLong()
        } else {
            0L
        }
    }

    /**
     * Durée d'inactivité = wraparound Win32 des ticks 32 bits (`tickMaintenant` et
     * `dernierTick` sont des `DWORD` non signés).
     */
    internal fun inactifMs(tickMaintenant: Int, dernierTick: Int): Long =
        ((tickMaintenant.toLong() - dernierTick.toLong()) and 0xFFFFFFFFL)

    /**
     * Statut d'alimentation : ligne AC `1` = secteur ; un pourcentage hors de 0..100
     * (`255` = inconnu) vaut `null`.
     */
    internal fun alimentation(ligne: Int, pourcent: Int): Pair<Boolean, Int?> =
        (ligne == 1) to pourcent.takeIf { it in 0..100 }
}
