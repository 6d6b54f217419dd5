package fr.dalvevio.coeur

/**
 * Limite de demandes par minute, par clé (l'id d'une app) : fenêtre glissante
 * d'une minute. Sûr entre fils : la porte l'appelle depuis son pool.
 */
class Limiteur {
    /** Par clé, les instants (ms) des appels acceptés dans la dernière minute, du plus ancien au plus récent. */
    private val acceptes = HashMap<String, ArrayDeque<Long>>()

    /**
     * Vrai si [cle] a eu moins de [parMinute] appels acceptés dans les 60 000 ms
     * qui précèdent [maintenant] ; l'appel est alors compté.
     */
    @Synchronized
    fun accepter(cle: String, parMinute: Int, maintenant: Long): Boolean {
        // Les instants sortis de la fenêtre s'en vont, et les clés vidées avec eux.
        val parcours = acceptes.values.iterator()
        while (parcours.hasNext()) {
            val instants = parcours.next()
            while (instants.isNotEmpty() && instants.first() <= maintenant - FENETRE_MS) instants.removeFirst()
            if (instants.isEmpty()) parcours.remove()
        }
        if ((acceptes[cle]?.size ?: 0) >= parMinute) return false
        acceptes.getOrPut(cle) { ArrayDeque() }.addLast(maintenant)
        return true
    }

    private companion object {
        const val FENETRE_MS = 60_000L
    }
}
