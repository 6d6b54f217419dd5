/*
 * Downloads the variant's files one after another and publishes cumulative progress. It ends in
 * one of three states: progress cleared once the variant is installed, progress marked as paused,
 * or an error.
 */
package fr.dalvevio.bureau

import fr.dalvevio.coeur.Variante

internal class TelechargementVariante(private val dalvevio: Dalvevio, private val v: Variante) {
    fun executer() {
        // Octets déjà reçus pour les fichiers terminés de la variante
        var avant = 0L
        try {
            for (f in v.fichiers) {
                // Progress adds the bytes of finished files to the current file's count; for
                // example, 300 already done plus 50 received reports 350.
                dalvevio.telechargeur.telecharger(f, dalvevio.dossierModeles, { dalvevio.annulerTelechargement }, { recu, _ ->
                    dalvevio._telechargement.value =
                        EtatTelechargement(v.id, avant + recu, v.taille, enCours = true)
                })
                avant += f.taille
                // Cancellation is checked only between files, after the current file's call
                // returns.
                if (dalvevio.annulerTelechargement) break
            }
            // A variant that is still not installed after the loop, for example after a cancel,
            // keeps its byte count and is marked as paused.
            dalvevio._telechargement.value = if (dalvevio.installee(v)) null
            else EtatTelechargement(v.id, dalvevio.dejaRecu(v), v.taille, enCours = false, erreur = "Téléchargement mis en pause.")
            if (dalvevio.installee(v)) dalvevio.journal.ecrire("Modèle ${v.id} téléchargé")
        } catch (e: Exception) {
            dalvevio._telechargement.value = EtatTelechargement(
                v.id, dalvevio._telechargement.value?.recu ?: avant, v.taille, enCours = false,
                erreur = e.message ?: e.javaClass.simpleName)
            dalvevio.journal.ecrire("Téléchargement de ${v.id} arrêté : ${e.javaClass.simpleName}")
        }
        // Runs after success, pause and error alike.
        dalvevio._modeles.value++
        dalvevio.servantBureau?.evaluer()
    }
}
