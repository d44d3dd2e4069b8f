#!/usr/bin/env bash
# The start command: builds what is needed, starts the stub API and IM servers and the app (under
# Robolectric, as on a TV) for the given number of seconds (default 600), printing what it shows.
# Screens are written to target/screens.
cd "$(dirname "$0")/.."
mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drun.seconds="${1:-600}" \
    | grep --line-buffered -v '^\[INFO\]'
