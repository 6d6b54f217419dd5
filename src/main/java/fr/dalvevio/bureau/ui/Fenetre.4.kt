/*
 * Provides small Compose building blocks for compact settings sections, along with an app icon
 * source. The blocks are a full-width label and switch row and a faint divider. sourceIcones
 * builds a suspend function that callers supply through LocalIcones. That function turns a key or
 * an app name into a package, loads the bitmap on the IO dispatcher, and keeps the result in a map
 * owned by that one source.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.coeur.AppsDalvevio
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Une ligne [libellé | interrupteur] pleine largeur, pour les sections compactes. */
@Composable
fun Ligne(texte: String, valeur: Boolean, actif: Boolean = true, change: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all width left after the spacer and switch, so the switch
        // stays at the right edge whatever the text length.
        Text(texte, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        // The switch only reports the new value through change; it keeps showing valeur until the
        // caller updates it.
        Switch(
            valeur,
            change,
            enabled = actif,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        )
    }
}

/** Un séparateur discret. */
@Composable
fun Separateur() {
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
}

/**
 * Source des icônes d'apps : résout un identifiant de paquet (ou un nom d'app) en image Compose.
 */
val LocalIcones = staticCompositionLocalOf<(suspend (String?, String?) -> ImageBitmap?)?> { null }

/**
 * Fabrique la source d'icônes du bureau, adossée au catalogue d'apps de [dalvevio]. Résout un
 * identifiant de paquet en image Compose, chargée sur [Dispatchers.IO].
 *
 * Tolérant à deux formes d'identifiant : un paquet canonique, consulté tel quel, ou un nom
 * d'application, converti en paquet via le catalogue.
 */
fun sourceIcones(dalvevio: Dalvevio): suspend (String?, String?) -> ImageBitmap? {
    // Cache partagé ; getOrPut n'est pas atomique : deux coroutines sur le même paquet
    // peuvent charger deux fois (bénin).
    val memoire = ConcurrentHashMap<String, Optional<ImageBitmap>>()
    // The first argument counts only if it passes paquetValide; otherwise the second is looked up
    // in the catalogue's current app list.
    return { cle, nom ->
        // Paquet canonique → reconnu tel quel ; nom d'app → converti. Sinon, rien.
        val paquet = if (AppsDalvevio.paquetValide(cle)) cle
        else dalvevio.icones.paquetDuNom(nom, dalvevio.catalogueApps.apps.value)
        // Unresolved names return null without touching the cache.
        if (paquet == null) {
            null
        } else {
            // Mémoire : évite de recharger une icône déjà connue.
            memoire.getOrPut(paquet) {
                // Optional lets a null load be cached too, since ConcurrentHashMap rejects null
                // values, so a missing icon is not retried by this source.
                Optional.ofNullable(withContext(Dispatchers.IO) { dalvevio.icones.charger(paquet) })
            }.orElse(null)
        }
    }
}
