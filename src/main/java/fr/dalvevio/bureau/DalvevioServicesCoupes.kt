/*
 * Lets an update pause the Dalvevio server and close its door, then restore both, locking on the
 * Dalvevio instance for each change.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.maj.ServicesCoupes

class DalvevioServicesCoupes(private val dalvevio: Dalvevio) : ServicesCoupes {
    override fun occupe(): Boolean = dalvevio.occupe()

    override fun suspendreServant() {
        // Pauses with the largest possible Long value; evaluer is called only after the lock is
        // released.
        synchronized(dalvevio) { dalvevio.servantBureau?.pause(Long.MAX_VALUE) }
        dalvevio.servantBureau?.evaluer()
    }

    override fun fermerPorte(): Boolean =
        synchronized(dalvevio) {
            // Reports whether a door was open before it was stopped and cleared.
            val ouverte = dalvevio.porte != null
            dalvevio.porte?.arreter()
            dalvevio.porte = null
            ouverte
        }

    override fun remettreEnEtat(porteFermee: Boolean) {
        synchronized(dalvevio) {
            if (porteFermee || dalvevio.porteEnAttente) {
                dalvevio.porteEnAttente = false
                dalvevio.ouvrirPorte(dalvevio.reglages.valeur.port)
            }
            // Rebuilds the server when the device read differs from the one being served;
            // otherwise it reapplies the stored pause deadline.
            if (dalvevio.appareilLu() != dalvevio.appareilServi) dalvevio.construireServant()
            else dalvevio.servantBureau?.pause(dalvevio._pauseJusqua.value)
        }
        dalvevio.servantBureau?.evaluer()
    }
}
