package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio
import org.json.JSONObject

/**
 * Lit le compte. Retourne null si la lecture échoue.
 */
fun lireCompteOuNull(dalvevio: Dalvevio): JSONObject? = dalvevio.lireCompte().getOrNull()
