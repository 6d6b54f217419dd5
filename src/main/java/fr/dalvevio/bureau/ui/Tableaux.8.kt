/*
 * Shows a preview card for imposing a model level, or for going back to the level recommended for
 * this computer. It compares the target variant with the one currently served: level, memory
 * difference, read speed, download size and warnings. When nothing would change, it says so and
 * hides the confirm button, except in return mode. Confirming closes the card, then calls
 * changerVariante with the target id.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.activite.ActiviteBureau
import fr.dalvevio.coeur.Variante
import java.util.Locale

@Composable
private fun ApercuImposition(dalvevio: Dalvevio, v: Variante, retour: Boolean, fermer: () -> Unit) {
    val c = MaterialTheme.colorScheme
    val style = MaterialTheme.typography.bodySmall
    // In return mode the target is the catalogue variant named by profilAuto.variante. If the
    // catalogue lookup gives null, it falls back to v.
    val cible = if (retour) dalvevio.catalogue.variante(dalvevio.profilAuto.variante) ?: v else v
    val servie = dalvevio.variante()
    // Bytes still to fetch are zero once installed, otherwise size minus bytes already received.
    // For example, 4e9 with 1.5e9 received leaves 2.5e9.
    val manque = if (dalvevio.installee(cible)) 0L else cible.taille - dalvevio.dejaRecu(cible)
    // The speed map is read once per composition and keyed by variant id, so the served and target
    // lookups below share one snapshot.
    val vitesses = dalvevio.activite.vitesses.value
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.primary.copy(alpha = 0.08f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Equal ids mean switching would change nothing. In return mode the button stays
        // available, because it still lifts the imposition.
        val sansEffet = cible.id == servie.id
        Text(if (sansEffet) "Aucun effet" else "Ce qui change", style = MaterialTheme.typography.titleSmall)
        if (sansEffet) {
            Text(
                if (retour) {
                    "Le niveau recommandé pour cet ordinateur est déjà celui servi : seule l'imposition est levée."
                } else "Ce niveau est déjà celui que sert cet ordinateur.",
                color = c.onSurfaceVariant,
                style = style,
            )
        } else {
            Text(
                "Niveau servi : ${nomNiveau(servie.niveau)} → ${nomNiveau(cible.niveau)}",
                style = style,
            )
            Text(
                "Toutes les apps de cet ordinateur et la communauté seront servies par " +
                    "LFM3 ${nomNiveau(cible.niveau)} ; le moteur le charge à la prochaine demande.",
                color = c.onSurfaceVariant,
                style = style,
            )
            // The difference is signed. For example, a 2.5e9 target against a 4e9 served variant
            // gives -1.5e9, shown as "-1,50 Go (libérés)" in the primary colour. Only a positive
            // difference uses the error colour.
            val ecart = cible.taille - servie.taille
            Text(
                "Mémoire : ${"%+.2f Go".format(Locale.FRANCE, ecart / 1e9)}" +
                    if (ecart < 0) " (libérés)" else "",
                color = if (ecart > 0) c.error else c.primary,
                style = style,
            )
            // Vitesse : mesurée quand on l'a, repère honnête sinon.
            val vitesseAvant = vitesses[servie.id]?.lectureJetonsS
            // Both speeds measured gives "before → after". Only the target measured gives its
            // speed alone. A measured served speed with an unmeasured target falls through to the
            // generic note.
            val benchCible = vitesses[cible.id]?.lectureJetonsS
            Text(
                when {
                    vitesseAvant != null && benchCible != null ->
                        "Vitesse de lecture : ${ActiviteBureau.jetonsS(vitesseAvant)} → ${ActiviteBureau.jetonsS(benchCible)}"
                    benchCible != null -> "Vitesse de lecture : ${ActiviteBureau.jetonsS(benchCible)}"
                    else -> "Vitesse du niveau ${nomNiveau(cible.niveau)} : pas encore mesurée ici " +
                        "(plus le modèle est gros, plus il est lent)."
                },
                color = c.onSurfaceVariant,
                style = style,
            )
            Text(
                if (manque > 0) "À télécharger : ${go(manque)}" else "Déjà installé",
                color = c.onSurfaceVariant,
                style = style,
            )
            if (cible.id == dalvevio.profilAuto.variante) {
                Text("Recommandé pour cet ordinateur.", color = c.onSurfaceVariant, style = style)
            }
            // The threshold is six tenths of memoireVive, multiplied before dividing. For example,
            // 16e9 gives 9.6e9.
            if (cible.taille > dalvevio.materiel.memoireVive * 6 / 10) {
                Text(
                    "Ce niveau prend plus de la moitié de la mémoire de cet ordinateur : il peut le ralentir.",
                    color = c.error,
                    style = style,
                )
            }
            Text(
                "L'ancien niveau reste sur le disque ; tu peux le supprimer ensuite.",
                color = c.onSurfaceVariant,
                style = style,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 4.dp)) {
            TextButton(onClick = fermer) { Text("Annuler") }
            // The button is hidden only when nothing changes and this is not a return.
            val desactive = sansEffet && !retour
            if (!desactive) {
                // The click lambda is remembered per fermer, dalvevio and cible, so a new target gets
                // a new lambda. It closes the card before switching the variant.
                Button(onClick = remember(fermer, dalvevio, cible) {
                    {
                        fermer()
                        dalvevio.changerVariante(cible.id)
                    }
                }) {
                    Text(
                        if (retour) "Revenir au défaut et préparer ${nomNiveau(cible.niveau)}"
                        else "Passer à ${nomNiveau(cible.niveau)}"
                    )
                }
            }
        }
    }
}
