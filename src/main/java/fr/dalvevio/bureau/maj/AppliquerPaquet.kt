/*
 * Applies one announced package: download through the shared queue, hash check, prepare, signature
 * check on the prepared result, version check, then the detached install. Every failure after
 * preparation cleans the prepared files; cancellation is passed on, never turned into a failure.
 */
package fr.dalvevio.bureau.maj

import fr.dalvevio.coeur.Fichier
import fr.dalvevio.coeur.empreinte
import fr.dalvevio.coeur.MiseAJourBureau
import java.io.File
import java.net.URI
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job

/**
 * Télécharge, vérifie et installe le paquet [p] avec les pièces de [m]. Le `.zip`/`.msi` reste dans
 * `m.dossier` sous `Dalvevio-<version>.<ext>` (extension de l'URL) : un nouvel essai après un report le
 * reprend sans le retélécharger, après avoir revérifié son empreinte.
 */
internal suspend fun appliquerPaquet(p: MiseAJourBureau.Paquet, m: MisesAJour): Result<Unit> {
    val tache = currentCoroutineContext().job
    return MisesAJour.sansAnnulation {
        // Servir une demande passe avant : inutile de télécharger ce qui serait reporté à l'installation.
        if (m.occupe()) throw InstallationReportee()
        require(MisesAJour.motifVersion.matches(p.version)) { "version annoncée invalide : ${p.version}" }
        require(MisesAJour.motifSha.matches(p.sha256)) { "empreinte annoncée invalide" }
        require(p.taille in 1..MisesAJour.TAILLE_PAQUET_MAX) { "taille annoncée invalide : ${p.taille}" }
        val extension = URI(p.url).rawPath.substringAfterLast('/').substringAfterLast('.', "")
        val nom = "Dalvevio-${p.version}" + if (extension.isEmpty()) "" else ".$extension"
        m.telechargeur.telecharger(Fichier(nom, p.taille, p.sha256, p.url), m.dossier, { !tache.isActive }) { _, _ -> }
        // Un téléchargement interrompu par l'annulation rend la main sans fichier : l'annulation est relayée.
        tache.ensureActive()
        // La file garde sans la relire une copie déjà à la bonne taille : l'empreinte est donc recalculée ici.
        val paquet = File(m.dossier, nom)
        if (!MisesAJour.egal(empreinte(paquet), p.sha256)) {
            paquet.delete()
            throw SecurityException("Mise à jour refusée : empreinte SHA-256 différente")
        }
        val prepare = m.installateur.preparer(paquet).getOrThrow()
        try {
            // Sur Mac, la signature se vérifie sur l'app extraite, pas sur le .zip.
            m.verificateur.verifier(prepare).getOrThrow()
            val version = m.installateur.versionDe(prepare)
            check(version == p.version) { "le paquet contient la version $version au lieu de ${p.version}" }
            m.installateur.installer(prepare, ProcessHandle.current().pid()).getOrThrow()
        } catch (e: Throwable) {
            m.installateur.nettoyer(prepare)
            throw e
        }
    }
}
