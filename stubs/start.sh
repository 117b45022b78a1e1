#!/bin/sh
# The start command: makes a card image, starts the card stand-in (stubs/card/CardStandIn.java) on
# it, runs StartExample (Android's part under Robolectric: permissions, Splash, MainMenu, printing
# what the screens show until the card is ready), then stops the stand-in it started.
#   stubs/start.sh
set -eu
cd "$(dirname "$0")/.."
tmp=$(mktemp -d)
card=
trap '[ -n "$card" ] && kill "$card" 2>/dev/null; rm -rf "$tmp"' EXIT
stubs/make-card-image.sh "$tmp/card.img"
# the app logs in with its default account: empty name and password
java stubs/card/CardStandIn.java "$tmp/card.img" "" "" &
card=$!
mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
