package fr.dalvevio.bureau.compte

import java.io.IOException

/** Erreur d'accès au coffre, avec sa raison lisible. */
class CoffreIndisponible(message: String) : IOException(message)
