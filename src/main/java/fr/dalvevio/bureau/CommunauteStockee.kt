/*
 * Converts the stored sharing settings into ReglagesCommunaute; the number of places is not stored
 * and is supplied by the caller at each conversion.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.communaute.ReglagesCommunaute
import java.time.LocalTime

/** Réglages persistés du partage communautaire. */
data class CommunauteStockee(
    val allumee: Boolean = false,
    val surBatterie: Boolean = false,
    val seuilBatterie: Int = 50,
    val toujours: Boolean = false,
    val plage: Pair<LocalTime, LocalTime>? = null,
    val plafondJour: Long? = null,
) {
    fun versConditions(places: Int) = ReglagesCommunaute(
        allumee, surBatterie, seuilBatterie,
        toujours = toujours, plage = plage, plafondJour = plafondJour, places = places,
    )
}
