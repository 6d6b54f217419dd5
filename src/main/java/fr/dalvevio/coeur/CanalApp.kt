package fr.dalvevio.coeur

/** Voie de publication suivie par le poste ; [json] est sa forme enregistrée. */
enum class CanalApp(val json: String) {
    BETA("beta"),
    STABLE("stable");

    companion object {
        /** L'inverse de [json] ; null pour un texte vide ou inconnu. */
        fun lire(s: String): CanalApp? = entries.firstOrNull { it.json == s }
    }
}
