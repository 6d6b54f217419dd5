#!/bin/sh
# Veilleur du moteur : sh veilleur.sh <pid de l'application> -- commande [arguments...]
# Lance la commande en processus enfant (pas d'exec), vit tant qu'elle tourne et sort avec son
# code. Si l'application disparaît (ou le veilleur lui-même), l'enfant est arrêté.
app=$1
shift
[ "$1" = "--" ] && shift

"$@" &
enfant=$!

# TERM et INT sont relayés à l'enfant en TERM (un enfant en arrière-plan ignore INT).
trap 'kill -TERM "$enfant" 2>/dev/null' TERM INT

# Guet, sondé chaque seconde : l'application ou ce veilleur disparu, l'enfant est arrêté.
veilleur=$$
(
    while kill -0 "$app" 2>/dev/null && kill -0 "$veilleur" 2>/dev/null; do sleep 1; done
    kill -TERM "$enfant" 2>/dev/null
) &
guet=$!

# wait rend la main à chaque signal relayé : on attend de nouveau tant que l'enfant existe.
while :; do
    wait "$enfant"
    code=$?
    kill -0 "$enfant" 2>/dev/null || break
done
kill "$guet" 2>/dev/null
exit "$code"
