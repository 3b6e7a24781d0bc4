#!/usr/bin/env bash
# Starts the MIDlet the way a phone does: MicroEmulator runs com.evnenex.MainMIDlet with the JAD's
# properties, against the game server stand-in from stubs/ on the port that the JAD's ConnURL names.
# Without a display it runs under xvfb-run (Debian package xvfb).
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${DISPLAY:-}" ]; then
    exec xvfb-run -a -s "-screen 0 800x600x24" "$0" "$@"
fi
[ -f target/evnenex.jad ] && [ -f target/run.classpath ] && [ -f target/evnenex-client-1.0.0-stubs.jar ] \
    || mvn -B -q package -DskipTests
port=$(sed -n 's/^ConnURL: .*:\([0-9]*\)[[:space:]]*$/\1/p' target/evnenex.jad)
java -cp target/evnenex-client-1.0.0-stubs.jar:target/evnenex-client-1.0.0.jar stub.GameServer "$port" stubs/pages &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -cp "target/evnenex-client-1.0.0-stubs.jar:target/evnenex-client-1.0.0.jar:$(cat target/run.classpath)" \
    org.microemu.app.Main --appclassloader system --propertiesjad target/evnenex.jad com.evnenex.MainMIDlet
