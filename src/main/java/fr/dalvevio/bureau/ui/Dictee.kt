package fr.dalvevio.bureau.ui

/** État de la dictée. */
private enum class Dictee { AUCUNE, OUVERTURE, EN_COURS }
