package fr.dalvevio.bureau.compte

import java.io.IOException

/** Échec d'une opération de compte, avec un statut et un code facultatif. */
class EchecCompte(val statut: Int, val code: String?, message: String) : IOException(message)
