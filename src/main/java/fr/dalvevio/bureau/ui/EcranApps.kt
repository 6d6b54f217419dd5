/*
 * A composable with no UI of its own that refreshes dalvevio.catalogueApps; because LaunchedEffect is
 * keyed on dalvevio, the refresh reruns only when a different Dalvevio is passed.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import fr.dalvevio.bureau.Dalvevio

/** Applications compatibles ; le catalogue est relu dans une coroutine. */
@Composable
internal fun AppsCompatibles(dalvevio: Dalvevio) {
    LaunchedEffect(dalvevio) {
        dalvevio.catalogueApps.rafraichir()
    }
}
