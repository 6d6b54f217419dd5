/*
 * Reports a JSON object through the account client and returns that client's Result as is, with
 * its success type left as a star projection.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.compte.ClientCompte
import org.json.JSONObject

/** Rapporte un objet JSON au compte, et rend le résultat du client. */
internal class RapporterCompte(private val client: ClientCompte) : (JSONObject) -> Result<*> {
    override fun invoke(json: JSONObject): Result<*> =
        client.rapporter(json)
}
