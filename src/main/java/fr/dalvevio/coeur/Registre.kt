package fr.dalvevio.coeur

/** Choisit les variantes d'un catalogue qui servent des demandes. */
object Registre {

    /** [variantes] : les variantes retenues, sans doublon ; [insatisfaites] : les demandes sans variante. */
    data class Plan(val variantes: List<Variante>, val insatisfaites: List<Demande>)

    /**
     * Chaque demande prend la première variante de [cible] (ordre du catalogue) qui tient son
     * rôle à son niveau exact ; sans telle variante, elle est insatisfaite.
     */
    fun planifier(cible: Catalogue, demandes: List<Demande>): Plan {
        val retenues = LinkedHashSet<Variante>()
        val insatisfaites = mutableListOf<Demande>()
        for (d in demandes) {
            val v = cible.variantes.firstOrNull { it.niveau == d.niveau && d.role in it.roles }
            if (v == null) insatisfaites += d else retenues += v
        }
        return Plan(retenues.toList(), insatisfaites)
    }
}
