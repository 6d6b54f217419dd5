/*
 * Builds two Compose pieces for the status card: a flow of pills for the model level and size, the
 * measured read speed and the community state, plus the label of the toggle for finished traces.
 * Both read Compose State, so they redraw when it changes.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.activite.ActiviteBureau
import fr.dalvevio.bureau.activite.Vitesse
import fr.dalvevio.coeur.Variante

/**
 * La rangée de pastilles de la carte d'état : le modèle, la vitesse mesurée et,
 * si le poste peut servir, l'état de la communauté.
 */
@Composable
private fun FlowRowScope.PastillesEtat(
    v: Variante,
    vt: Vitesse?,
    dalvevio: Dalvevio,
    communaute: State<EtatCommunaute>,
) {
    Pastille(Icones.memoire, "LFM3 " + nomNiveau(v.niveau) + " \u00b7 " + go(v.taille), true)
    // When vt or its read speed is null, the pill falls back to the not-yet-measured text.
    Pastille(
        Icones.vitesse,
        vt?.lectureJetonsS?.let { materielCourt(vt.gpu) + " \u00b7 lecture " + ActiviteBureau.jetonsS(it) }
            ?: "Vitesse pas encore mesur\u00e9e",
    )
    // The community pill is left out entirely when the machine cannot serve.
    if (dalvevio.peutServir) {
        Pastille(
            Icones.nuage,
            Textes.etat(communaute.value.decision, communaute.value.enCours, dalvevio.finDePause()),
        )
    }
}

/** Libellé du bouton qui déplie ou replie la liste des traces terminées. */
@Composable
private fun RowScope.LibelleToutVoir(tout: MutableState<Boolean>, termines: State<List<Trace>>) {
    // The finished-trace count shows only while the list is collapsed.
    Text(if (tout.value) "Moins" else "Tout voir (" + termines.value.size + ")")
}
