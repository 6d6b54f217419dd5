package fr.dalvevio.bureau.materiel

/** Un adaptateur graphique et sa mémoire libre ; [vulkan] indique s'il compte
 *  pour l'inférence sur GPU. */
data class Gpu(
    val nom: String,
    val memoireLibre: Long,
    val vulkan: Boolean,
)
