/*
 * REMPLAÇANT de la liste des apps du relais Dalvevio : quelques apps fictives (paquets
 * `fr.dalvevio.factice.*`) et leurs icônes, un disque plein dessiné ici, de la couleur tirée
 * du nom du paquet.
 */
package fr.dalvevio.stubs.relais

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** Les apps fictives : nom affiché → paquet Android. */
private val APPS = mapOf(
    "Notes factices" to "fr.dalvevio.factice.notes",
    "Traducteur factice" to "fr.dalvevio.factice.traducteur",
    "Photos factices" to "fr.dalvevio.factice.photos",
)

/**
 * Installe `GET /dalvevio/apps` → `{"apps":[{"nom","paquetAndroid","icone"}]}`, où `icone` est
 * l'adresse absolue de l'icône sur le relais, `GET /dalvevio/apps/icones/<paquet>.png`.
 */
fun installerApps(relais: RelaisFactice) {
    relais.serveur.createContext("/dalvevio/apps") { e ->
        val chemin = e.requestURI.path
        if (chemin == "/dalvevio/apps") {
            val apps = JSONArray(APPS.map { (nom, paquet) ->
                JSONObject().put("nom", nom).put("paquetAndroid", paquet).put("icone", "${relais.base}/dalvevio/apps/icones/$paquet.png")
            })
            return@createContext e.repondre(200, JSONObject().put("apps", apps).toString())
        }
        val paquet = chemin.removePrefix("/dalvevio/apps/icones/").removeSuffix(".png")
        if (paquet in APPS.values && chemin.endsWith(".png")) e.repondre(200, icone(paquet), "image/png")
        else e.repondreErreur(404, "Inconnu.")
    }
}

/** Une icône PNG de 64 px : un disque plein sur fond transparent, sa teinte tirée de [paquet]. */
private fun icone(paquet: String): ByteArray {
    val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        color = Color.getHSBColor(Math.floorMod(paquet.hashCode(), 360) / 360f, 0.6f, 0.85f)
        fillOval(4, 4, 56, 56)
        dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
