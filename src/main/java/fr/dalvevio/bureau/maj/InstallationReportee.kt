package fr.dalvevio.bureau.maj

import java.io.IOException

/**
 * Installation reportée parce que Dalvevio servait une demande au moment
 * de couper ses services.
 */
class InstallationReportee :
    IOException("Installation reportée : Dalvevio sert une demande en ce moment.")
