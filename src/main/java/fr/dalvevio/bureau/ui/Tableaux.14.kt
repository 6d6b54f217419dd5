/*
 * Renders the body of a level comparison as one Compose column: an introduction, one row per
 * forecast level, a space summary and a duration note. ComparaisonContenu only reads its arguments
 * and keeps no state of its own. Each row looks up its last measured speeds in vitesses by
 * p.variante.id, so a level with no entry shows no measurement. The colors all come from the
 * passed ColorScheme c.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.activite.ActiviteBureau
import fr.dalvevio.bureau.activite.Vitesse
import fr.dalvevio.bureau.moteur.ComparaisonNiveaux

// Contenu de la comparaison : texte d'introduction, une ligne par niveau avec son état
// d'installation et ses vitesses mesurées, puis le bilan du téléchargement.
@Composable
private fun ComparaisonContenu(
    style: TextStyle,
    previsions: List<ComparaisonNiveaux.Prevision>,
    libre: Long,
    octets: Long,
    c: ColorScheme,
    vitesses: Map<String, Vitesse>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Chaque niveau est chargé puis mesuré ici : vitesse de lecture de la demande, " +
                "d'écriture de la réponse, et temps de chargement. Les résultats s'affichent sur " +
                "chaque carte.",
            style = style,
        )
        // Rows appear in the order of previsions; an empty list leaves only the introduction,
        // summary and duration text.
        previsions.forEach { p ->
            val m = vitesses[p.variante.id]
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The 8dp dot uses the primary color when the level is installed and a
                // half-transparent onSurfaceVariant otherwise; the 5dp top padding shifts it down,
                // since the row aligns its children to the top.
                Box(
                    Modifier.padding(top = 5.dp).size(8.dp).clip(CircleShape)
                        .background(
                            if (p.installe) c.primary else c.onSurfaceVariant.copy(alpha = 0.5f),
                        ),
                )
                // weight(1f) gives the text all the width left after the dot and the 10dp gap.
                Column(Modifier.weight(1f)) {
                    Text(
                        "LFM3 ${nomNiveau(p.variante.niveau)} · ${go(p.variante.taille)}",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // listOfNotNull drops null parts before joining with " · ". A kept level says
                    // "gardé ensuite", an installed unkept one omits that part, and any other says
                    // "effacé après la mesure". The speed part appears only when lectureJetonsS is
                    // set, and the writing speed is added only if it is set too.
                    Text(
                        listOfNotNull(
                            if (p.installe) "déjà installé" else "${go(p.aTelecharger)} à télécharger",
                            if (p.garde) "gardé ensuite (servi)" else if (p.installe) null else "effacé après la mesure",
                            // Rappel de la dernière mesure sur ce niveau, s'il en a déjà une.
                            m?.lectureJetonsS?.let {
                                "dernière mesure : lecture ${ActiviteBureau.jetonsS(it)}" +
                                    (m.ecritureJetonsS?.let { w -> ", écriture ${ActiviteBureau.jetonsS1(w)}" } ?: "")
                            },
                        ).joinToString(" · "),
                        color = c.onSurfaceVariant,
                        style = style,
                    )
                }
            }
        }
        // Bilan de place : téléchargement total et place libre.
        val court = 1 <= libre && libre < octets + 1000 * 1000 * 1000
        // court is true only when free space is at least 1 byte yet below the download plus a
        // 1,000,000,000-byte margin: with octets 3e9 and libre 3.5e9, 3.5e9 < 4e9, so the warning
        // shows in c.error. A libre of 0 or less never sets it.
        if (octets > 0) {
            Text(
                "À télécharger : ${go(octets)}. Place libre : ${go(libre)}" +
                    (if (court) " : pas assez, la comparaison s'arrêtera." else "."),
                color = if (court) c.error else c.onSurface,
                style = style,
            )
        } else {
            Text("Tous les niveaux sont déjà installés : rien à télécharger.", style = style)
        }
        // Download time is mentioned only when octets > 0, matching the branch above.
        Text(
            "Durée : environ 15 s de chargement et de mesure par niveau" +
                (if (octets > 0) ", plus le téléchargement" else "") + ". La communauté est en " +
                "pause pendant la comparaison ; les apps attendent la fin de chaque mesure. Le " +
                "niveau servi est rechargé ensuite.",
            color = c.onSurfaceVariant,
            style = style,
        )
    }
}
