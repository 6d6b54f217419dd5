package fr.dalvevio.bureau.ui

/** Action déclenchée au clavier, vers [onglet] s'il est donné. */
internal data class ActionClavier(val onglet: Onglet?)
