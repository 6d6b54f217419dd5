package fr.dalvevio.coeur

/** Une app ([app]) demande un modèle tenant [role] au [niveau] donné. */
data class Demande(val app: String, val role: Role, val niveau: Niveau)
