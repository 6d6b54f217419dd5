package fr.dalvevio.coeur

import org.json.JSONObject

/**
 * Un catalogue de variantes, numéroté par [version].
 *
 * Format JSON (le `/catalogue.json` embarqué, et le texte `catalogue` des enveloppes du relais) :
 * `{"version": 3, "variantes": [{"id", "niveau": "LEGER|STANDARD|LOURD", "roles": ["TEXTE", …],
 *   "fichiers": [{"nom", "taille", "sha256", "url"}]}]}`.
 */
data class Catalogue(val version: Int, val variantes: List<Variante>) {

    fun variante(id: String): Variante? = variantes.firstOrNull { it.id == id }

    companion object {
        private val NOM_SIMPLE = Regex("^[A-Za-z0-9._-]+$")
        private val SHA = Regex("^[0-9a-f]{64}$")

        /** Lit un catalogue ; lève une exception sur un texte mal formé ou un catalogue vide. */
        fun lire(json: String): Catalogue {
            val o = JSONObject(json)
            val tableau = o.getJSONArray("variantes")
            val variantes = (0 until tableau.length()).map { i ->
                val v = tableau.getJSONObject(i)
                val roles = v.optJSONArray("roles")
                val fichiers = v.getJSONArray("fichiers")
                Variante(
                    id = v.getString("id"),
                    niveau = Niveau.valueOf(v.getString("niveau")),
                    roles = (0 until (roles?.length() ?: 0)).map { Role.valueOf(roles!!.getString(it)) },
                    fichiers = (0 until fichiers.length()).map { j ->
                        val f = fichiers.getJSONObject(j)
                        val nom = f.getString("nom")
                        val sha = f.getString("sha256").lowercase()
                        require(NOM_SIMPLE.matches(nom) && nom != "." && nom != "..") { "nom de fichier invalide : $nom" }
                        require(SHA.matches(sha)) { "empreinte invalide pour $nom" }
                        Fichier(nom, f.getLong("taille").also { require(it >= 0) }, sha, f.getString("url"))
                    },
                )
            }
            require(variantes.isNotEmpty()) { "catalogue sans variante" }
            return Catalogue(o.getInt("version"), variantes)
        }
    }
}
