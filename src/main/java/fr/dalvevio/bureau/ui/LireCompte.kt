package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio
import org.json.JSONObject

/** Lit le compte connecté. */
internal suspend fun lireCompte(dalvevio: Dalvevio): Result<JSONObject> = dalvevio.lireCompte()
