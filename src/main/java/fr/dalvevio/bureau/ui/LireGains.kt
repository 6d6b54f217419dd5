/*
 * Returns dalvevio.lireCompte's Result unchanged, so failures reach the caller.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio
import org.json.JSONObject

private fun lireGains(dalvevio: Dalvevio): Result<JSONObject> = dalvevio.lireCompte()
