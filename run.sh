#!/bin/sh
# Starts the game in MicroEmulator's phone window, with the stand-ins from stubs/: the HTTP
# stand-in on a free loopback port (the emulator's HTTP proxy) and the SMS device.
# Extra arguments go to the emulator, and -D settings in JAVA_OPTS to both (ad.link, sms.outbox).
cd "$(dirname "$0")" || exit 1
[ -f target/didmo.jad ] || mvn -q -DskipTests package || exit 1
rm -f target/http-standin.port
java $JAVA_OPTS -cp target/didmo-stubs.jar HttpStandIn stubs/files target/http-standin.port &
server=$!
trap 'kill $server 2>/dev/null' EXIT INT TERM
while [ ! -s target/http-standin.port ]; do sleep 0.2; done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$(cat target/http-standin.port)" \
  -Dsms.outbox=target/sms-outbox.txt $JAVA_OPTS \
  -cp target/microemulator.jar:target/didmo-stubs.jar org.microemu.app.Main target/didmo.jad "$@"
