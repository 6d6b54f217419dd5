/*
 * The list of apps that use Dalvevio, read from the relay's catalogue JSON
 * {"apps":[{"nom","paquetAndroid",…}]}. Only entries with a valid Android package are kept; a
 * source that fails, answers null or cannot be parsed leaves the previous list in place.
 */
package fr.dalvevio.bureau.activite

import fr.dalvevio.coeur.AppDalvevio
import fr.dalvevio.coeur.AppsDalvevio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Catalogue des apps compatibles ; [lire] rend le JSON du relais (bloquant), ou null. */
class CatalogueApps(private val lire: () -> String?) {
    private val _apps = MutableStateFlow<List<AppDalvevio>>(emptyList())
    val apps: StateFlow<List<AppDalvevio>> = _apps.asStateFlow()

    /** Relit le catalogue ; bloquant, à appeler hors du fil de l'interface. */
    fun chargerCatalogue() {
        runCatching {
            val liste = JSONObject(lire() ?: return).getJSONArray("apps")
            _apps.value = (0 until liste.length()).mapNotNull { i ->
                val app = liste.optJSONObject(i) ?: return@mapNotNull null
                val paquet = app.optString("paquetAndroid").trim()
                if (AppsDalvevio.paquetValide(paquet)) AppDalvevio(app.optString("nom").trim(), paquet) else null
            }
        }
    }

    /** [chargerCatalogue] sur le répartiteur IO. */
    suspend fun rafraichir() = withContext(Dispatchers.IO) { chargerCatalogue() }

    companion object {
        /** Fiche Play Store du paquet. */
        fun fichePlay(paquet: String): String = "https://play.google.com/store/apps/details?id=$paquet"
    }
}
