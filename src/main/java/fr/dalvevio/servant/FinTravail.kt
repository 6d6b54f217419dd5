package fr.dalvevio.servant

/** Bilan d'un travail : [ok] si la réponse a été livrée au relais, [jetons] produits, [dureeMs] écoulées. */
data class FinTravail(val ok: Boolean, val jetons: Long, val dureeMs: Long)
