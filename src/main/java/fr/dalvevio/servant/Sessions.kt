package fr.dalvevio.servant

/** Source du jeton de session du compte, présenté au relais en « Bearer ». */
interface Sessions {
    /** Le jeton de session courant ; lève une exception s'il n'y en a pas. */
    fun session(): String

    /** Signale que le relais a refusé [session] (HTTP 401). */
    fun perdue(session: String)
}
