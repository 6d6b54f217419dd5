/*
 * Builds the main window's content. On first composition it brings the window to the front, and
 * each time the window becomes visible it waits one frame before asking for focus. It wraps the
 * home screen in the theme and passes visibility and an icon loader down through composition
 * locals. While aPropos is true, it also shows an "À propos" dialog.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.FrameWindowScope
import fr.dalvevio.bureau.Dalvevio

private val LocalFenetreVisible = compositionLocalOf { true }

/**
 * This static local has no usable default, so any read without a provider fails through error.
 * Every tree that reads it must therefore sit under the provider set up in lancerInterfaceContent.
 */
private val LocalIcones = staticCompositionLocalOf<suspend (String, String) -> ImageBitmap> {
    error("icônes absentes : la sélection doit toujours en fournir")
}

@Composable
private fun FrameWindowScope.lancerInterfaceContent(
    visible: MutableState<Boolean>, dalvevio: Dalvevio, onglet: MutableState<Onglet>, aPropos: MutableState<Boolean>
) {
    LaunchedEffect(Unit) {
        window.toFront()
    }
    // Keyed on visibility, so the effect restarts on every change. Waiting one frame lets the
    // window lay out before focus is requested.
    LaunchedEffect(visible.value) {
        if (visible.value) {
            withFrameNanos { }
            window.requestFocusInWindow()
        }
    }
    // remember keeps the result of sourceIcones(dalvevio) across recompositions, so it is computed
    // once for as long as this composable stays in the composition.
    val icones = remember { sourceIcones(dalvevio) }
    DalvevioTheme {
        CompositionLocalProvider(
            LocalFenetreVisible provides visible.value,
            LocalIcones provides icones,
        ) {
            AccueilComposable(dalvevio, onglet)
        }

        if (aPropos.value) {
            // Dismissing the dialog and pressing Fermer both only set aPropos to false, and the
            // next recomposition then drops the dialog.
            AlertDialog(
                onDismissRequest = remember { { aPropos.value = false } },
                icon = { Icon(Icons.Default.Info, contentDescription = null) },
                title = { Text(text = "À propos") },
                confirmButton = {
                    Button(onClick = remember { { aPropos.value = false } }) {
                        Text(text = "Fermer")
                    }
                },
                text = {
                    Column {
                        Text(
                            text = Dalvevio_desc,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            text = dalvevio.applicationInfoProvider.version,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            text = dalvevio.applicationInfoProvider.commentaire,
                            textAlign = TextAlign.Center
                        )
                    }
                },
            )
        }
    }
}
