package fr.dalvevio.bureau.porte

/**
 * Le port demandé dans les réglages est déjà occupé sur la machine ; le message invite
 * à en choisir un autre.
 */
class PortOccupe(val port: Int) :
    Exception("Le port $port est déjà occupé : choisis un autre port dans les réglages de Dalvevio.")
