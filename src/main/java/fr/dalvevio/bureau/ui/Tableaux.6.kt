/*
 * Gathers live state from dalvevio (model changes, settings, measured speeds, finished runs and the
 * comparison step) and derives the values the level panel needs. These are the variants sorted by
 * niveau, the largest size, the top read and write rates, and per-level usage. Everything is
 * passed to niveauxPanneau inside Panneau.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.coeur.Activite

/**
 * Niveaux : le panneau des variantes, triées par niveau.
 */
@Composable
fun Niveaux(dalvevio: Dalvevio) {
    // Les changements de modèles.
    val changes by dalvevio.modelesChanges.collectAsState()

    // Les réglages et les vitesses mesurées.
    val reglages by dalvevio.reglages.etat.collectAsState()
    val vitesses by dalvevio.activite.vitesses.collectAsState()
    // Les marches terminées.
    val termines by dalvevio.activite.termines.collectAsState()

    // La variante choisie, recalculée quand le réglage de variante change.
    val choisie = remember(reglages.variante) { dalvevio.variante() }

    // Rebuilt only when the finished list changes, so recompositions from other flows reuse it.
    val usage = remember(termines) { Activite.parNiveau(termines) }

    // La plus grande taille parmi les variantes, 1 s'il n'y en a aucune.
    val variantes = dalvevio.catalogue.variantes.sortedBy { it.niveau }
    // Sizes 3 and 8 give 8f.
    val tailleMax = variantes.maxOfOrNull { it.taille }?.toFloat() ?: 1f
    // Les débits maximaux mesurés en lecture et en écriture.
    val lectureMax = vitesses
        .values.mapNotNull { it.lectureJetonsS }.maxOrNull()
    // Entries without a write rate are skipped, and the result is null if none has one.
    val ecritureMax = vitesses
        .values.mapNotNull { it.ecritureJetonsS }.maxOrNull()
    val etape by dalvevio.comparaison.etape.collectAsState()

    Panneau {
        // Each emission of a collected flow recomposes this call with fresh values.
        niveauxPanneau(
            dalvevio, variantes, etape, vitesses, choisie, tailleMax,
            lectureMax, ecritureMax, usage, termines, changes,
        )
    }
}
