/*
 * Wraps another `Installateur`, stopping Dalvevio's services before delegating `installer`; the other
 * calls pass straight through. The shared `enCours` flag refuses overlapping installs. Services
 * are restored and the flag is cleared only when the install does not succeed; on success both
 * stay as they are.
 */
package fr.dalvevio.bureau.maj

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Décorateur d'installation : coupe les services de Dalvevio avant
 * d'installer, et les remet en état si l'installation n'a pas pu
 * être lancée.
 */
class InstallationSansService(
    private val reel: Installateur,
    private val services: ServicesCoupes,
    private val enCours: AtomicBoolean,
) : Installateur {
    override fun installer(prepare: File, pid: Long): Result<Unit> {
        if (!enCours.compareAndSet(false, true)) {
            return Result.failure(IOException("Une installation est déjà en cours."))
        }

        // Records whether `fermerPorte` actually closed the door, so `remettreEnEtat` knows what
        // to undo.
        var porteFermee = false
        var reussie = false
        try {
            services.suspendreServant()

            val resultat = if (services.occupe()) {
                Result.failure(InstallationReportee())
            } else {
                porteFermee = services.fermerPorte()
                // `occupe` is checked again after the door closes, which catches a request that
                // arrived between the first check and the closing.
                if (services.occupe()) {
                    Result.failure(InstallationReportee())
                } else {
                    reel.installer(prepare, pid)
                }
            }

            // If `reel.installer` throws instead of returning a failure, `reussie` stays false, so
            // the `finally` still restores the services.
            reussie = resultat.isSuccess
            return resultat
        } finally {
            if (!reussie) {
                // The nested `finally` clears `enCours` even when `remettreEnEtat` throws;
                // otherwise every later install would be refused.
                try { services.remettreEnEtat(porteFermee) } finally { enCours.set(false) }
            }
        }
    }

    override fun preparer(telecharge: File) = reel.preparer(telecharge)

    override fun versionDe(prepare: File) = reel.versionDe(prepare)

    override fun nettoyer(prepare: File) = reel.nettoyer(prepare)
}
