#!/usr/bin/env bash
# Starts the launcher as a user does, after `mvn -B verify`: lays out a launcher
# folder in target/dist (the launcher jar; game/ with the stand-in game from
# stubs/ and a server.txt whose update= line points at the stand-in update
# source on localhost, port ZEN_UPDATE_PORT or 8000), then runs it.
# Arguments are JVM options for the launcher, such as -Dzen.data=/tmp/zen.
set -e
root=$(cd "$(dirname "$0")" && pwd)
dist=$root/target/dist
mkdir -p "$dist/game" "$root/target/stub-classes"
cp "$root/target/zen-launcher.jar" "$dist/"
javac --release 8 -d "$root/target/stub-classes" "$root/stubs/launch.java"
jar cf "$dist/game/client.jar" -C "$root/target/stub-classes" launch.class
# clientlibs.jar, the game's own library, is an empty placeholder; jna.jar is
# the real JNA, copied there by the build.
jar cfm "$dist/game/clientlibs.jar" /dev/null
printf 'localhost:7777\nupdate=http://localhost:%s/\n' "${ZEN_UPDATE_PORT:-8000}" > "$dist/game/server.txt"
exec java -Dzen.home="$dist" "$@" -jar "$dist/zen-launcher.jar"
