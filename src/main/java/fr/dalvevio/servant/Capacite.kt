package fr.dalvevio.servant

/** Capacité annoncée au relais : [variante] servie, [debit] en jetons/s, [places] simultanées. */
data class Capacite(val variante: String, val debit: Int, val places: Int)
