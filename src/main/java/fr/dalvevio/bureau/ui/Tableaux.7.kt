/*
 * Renders the card for one level: it reads the download, settings and comparison flows from
 * `dalvevio` and derives from them whether the variant is on disk, partly received, downloading,
 * served or loaded in memory. That status drives a coloured badge, three progress bars (size, read
 * speed, write speed) and a row of actions. Each bar's fill is this variant's value divided by the
 * largest value passed in by the caller. Heavy actions are disabled while any download or
 * comparison measurement runs. Erasing is a two-step action: a local flag opens a dialog, and only
 * its confirm button calls `dalvevio.supprimer`.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.activite.ActiviteBureau
import fr.dalvevio.bureau.activite.Vitesse
import fr.dalvevio.bureau.moteur.ComparaisonNiveaux
import fr.dalvevio.coeur.Activite
import fr.dalvevio.coeur.ResumeNiveau
import fr.dalvevio.coeur.Variante

/**
 * Carte d'un niveau : état sur le disque et en mémoire, vitesses mesurées,
 * actions possibles et confirmation de l'effacement.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CarteNiveau(
    dalvevio: Dalvevio,
    v: Variante,
    choisie: Boolean,
    tailleMax: Float,
    vitesse: Vitesse?,
    lectureMax: Double?,
    ecritureMax: Double?,
    usage: ResumeNiveau?,
    apps: List<String>,
    changes: Int,
) {
    val c = MaterialTheme.colorScheme
    val telechargement by dalvevio.telechargement.collectAsState()
    // `changes`, `v` and the download state are remember keys, so disk checks run again only when
    // one of them changes rather than on every recomposition.
    val installee = remember(v, changes, telechargement) { dalvevio.installee(v) }
    val deja = remember(v, changes, telechargement) {
        // An installed variant always gets `deja` = 0, so the resume label, the received amount
        // and the partial-erase text never appear for it.
        if (installee) 0L else dalvevio.dejaRecu(v)
    }
    // `dl` keeps only this variant's download, so another variant downloading leaves `enCours`
    // false here while still making `libre` false.
    val dl = telechargement?.takeIf { it.variante == v.id }
    val enCours = dl?.enCours ?: false
    // True only when the engine exists and reports this variant's id as loaded; a null `moteur`
    // gives false.
    val prete = installee && dalvevio.moteur?.charge() == v.id
    val imposition by dalvevio.reglages.etat.collectAsState()
    // When the settings impose a variant, the "Servir maintenant" button is disabled on every
    // card.
    val impose = imposition.variante != null
    val comparaison by dalvevio.comparaison.etape.collectAsState()
    // Aucune autre opération lourde (téléchargement, comparaison) n'est en cours
    val libre = telechargement?.enCours != true &&
        comparaison !is ComparaisonNiveaux.Etape.Telechargement &&
        comparaison !is ComparaisonNiveaux.Etape.Mesure
    var configure by remember { mutableStateOf(false) }
    var vacuer by remember { mutableStateOf(false) }
    // The first matching case wins: a chosen variant that is not installed shows "Téléchargement"
    // while its download runs, and "À télécharger" otherwise; `vert` selects the primary tint for
    // the badge.
    val (statut, vert) = when {
        prete -> "En mémoire" to true
        choisie && installee -> "Servi" to true
        enCours -> "Téléchargement" to true
        choisie -> "À télécharger" to false
        installee -> "Présent, pas servi" to false
        deja > 0 -> "En partie présent" to false
        else -> "Absent" to false
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "LFM3 Omni ${nomNiveau(v.niveau)}", fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
            )
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background((if (vert) c.primary else c.onSurface).copy(alpha = if (vert) 0.16f else 0.08f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot marks the variant that is both chosen and installed; a variant loaded in
                // memory but not chosen gets no dot.
                if (choisie && installee) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(c.primary))
                }
                Text(
                    statut, style = MaterialTheme.typography.labelMedium,
                    color = if (vert) c.primary else c.onSurfaceVariant,
                )
            }
        }

        // Fill is size over the largest size among cards; for example 2 GB against a 4 GB maximum
        // gives 0.5.
        Barre(
            "Taille", go(v.taille) + " · ≈ autant en mémoire" +
                (if (deja > 0) " · déjà reçu ${go(deja)}" else ""),
            v.taille.toFloat() / tailleMax, c.secondary,
        )

        val pasMesure = if (installee) "pas encore mesurée" else "non téléchargé"

        val lecture = vitesse?.lectureJetonsS
        // The label falls back in order: speed plus short GPU name, then "to measure on a longer
        // request" when speeds exist without a read figure, then `pasMesure`. A null fraction is
        // passed when there is no figure, and a missing `lectureMax` makes the fraction 1.
        Barre(
            "Lecture de la demande",
            vitesse?.let { v0 ->
                lecture?.let { "${ActiviteBureau.jetonsS(it)} · ${materielCourt(v0.gpu)}" }
                    ?: "à mesurer sur une demande plus longue"
            } ?: pasMesure,
            if (vitesse != null && lecture != null) {
                (lecture / (lectureMax ?: lecture)).toFloat()
            } else null,
            c.primary,
        )

        val ecriture = vitesse?.ecritureJetonsS
        // Same scheme as reading: for example 20 tokens/s against a maximum of 40 fills half the
        // bar; a null fraction is passed when unmeasured.
        Barre(
            "Écriture de la réponse",
            vitesse?.let {
                if (ecriture != null) ActiviteBureau.jetonsS1(ecriture)
                else "à mesurer sur une réponse plus longue"
            } ?: pasMesure,
            if (vitesse != null && ecriture != null) {
                (ecriture / (ecritureMax ?: ecriture)).toFloat()
            } else null,
            c.tertiary,
        )

        // `listOfNotNull` drops absent items, so the line lists only load time, served usage and
        // the recommendation that actually apply.
        val details = listOfNotNull(
            vitesse?.chargementMs?.let { "chargement ${secondes(it)}" },
            usage?.let { "servi : ${Activite.ligneNiveau(it)}" },
            "recommandé pour cet ordinateur".takeIf { v.id == dalvevio.profilAuto.variante },
        )
        if (details.isNotEmpty()) {
            Text(
                details.joinToString(" · "), color = c.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (apps.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("A servi", color = c.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
                RangeeIcones(dalvevio, apps, 26.dp)
            }
        }

        // A download error is shown only once that download is no longer running.
        dl?.erreur?.takeIf { !enCours }?.let { Erreur(it) }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The main button depends on state: not installed gives download or resume, installed
            // and not chosen gives serve, and installed and chosen gives no main button.
            if (!installee) {
                // `libre` is also false during this variant's own download, so the
                // "Téléchargement" label shows on a disabled button.
                Button(onClick = { dalvevio.telecharger(v) }, enabled = libre) {
                    Text(
                        when {
                            enCours -> "Téléchargement"
                            deja > 0 -> "Reprendre le téléchargement"
                            else -> "Télécharger"
                        },
                    )
                }
                if (deja > 0 && !enCours) Text(
                    "${go(deja)} déjà reçus", color = c.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            } else if (!choisie) {
                Button(onClick = { dalvevio.servir(v) }, enabled = libre && !impose) {
                    Text("Servir maintenant")
                }
            }
            // Offered whenever anything is on disk, with "Effacer" for a complete install and
            // "Vider" for a partial one.
            if (installee || deja > 0) TextButton(
                onClick = { vacuer = true },
                colors = ButtonDefaults.textButtonColors(contentColor = c.error),
                enabled = libre,
            ) { Text(if (installee) "Effacer" else "Vider") }
            // Toggles the scheduling panel; `ReglagesNiveau` also gets a callback that closes it.
            TextButton(onClick = { configure = !configure }) { Text("Programmer") }
        }
        AnimatedVisibility(
            configure,
            enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically(),
        ) {
            ReglagesNiveau(dalvevio, v, choisie, impose) { configure = false }
        }
    }
    // The dialog sits outside the Column and depends only on `vacuer`. Confirm clears the flag
    // before calling `supprimer`, so the dialog closes whatever the deletion does.
    if (vacuer) AlertDialog(
        onDismissRequest = { vacuer = false },
        confirmButton = {
            TextButton(
                onClick = {
                    vacuer = false
                    dalvevio.supprimer(v)
                }, colors = ButtonDefaults.textButtonColors(contentColor = c.error),
            ) { Text("Vider") }
        },
        dismissButton = { TextButton(onClick = { vacuer = false }) { Text("Annuler") } },
        title = {
            Text("Effacer ${nomNiveau(v.niveau)} du disque ?")
        },
        text = {
            Text(
                when {
                    // A partial download is warned that resuming starts over; an installed level
                    // is warned that it must be downloaded again, with its size.
                    deja > 0 && !installee -> "La partie déjà téléchargée est perdue, la reprise repartira de zéro."
                    else -> "${nomNiveau(v.niveau)} quitte le disque : il faudra le retélécharger pour le servir (${go(v.taille)})."
                }
            )
        },
    )
}
