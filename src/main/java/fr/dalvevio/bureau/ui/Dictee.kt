package fr.dalvevio.bureau.ui

/** État de la dictée. */
internal enum class Dictee { AUCUNE, OUVERTURE, EN_COURS }
