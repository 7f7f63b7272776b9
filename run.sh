#!/usr/bin/env bash
# Starts the server stand-in on a free loopback port, then MicroEmulator on one MIDlet of the suite.
#   ./run.sh [MessengerMidlet|MainMidlet] [extra MicroEmulator options]
# SERVER_DATA=file gives the server its start data (see stubs/server/PROTOCOL.md).
# Without a display: xvfb-run -a ./run.sh MessengerMidlet
set -euo pipefail
cd "$(dirname "$0")"
midlet=${1:-MessengerMidlet}
shift || true
if [ ! -f target/communicator.jar ] || [ ! -f target/test-classes/ServiceStub.class ]; then
  mvn -q package -DskipTests
fi
if [ ! -f target/run.classpath ]; then
  mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/run.classpath
fi
log=target/server.log
: > "$log"
java -cp target/test-classes ServiceStub 0 ${SERVER_DATA:+--data "$SERVER_DATA"} >> "$log" &
server=$!
until [ -s "$log" ]; do sleep 0.1; done
port=$(head -n 1 "$log")
# the server's gateway lines (the sign-up code SMS among them) go on showing here
tail -n +2 -f "$log" &
tailer=$!
trap 'kill $server $tailer 2>/dev/null' EXIT
sed "s#^Server-URL:.*#Server-URL: http://localhost:$port/#" target/communicator.jad > target/run.jad
echo "server stand-in on port $port"
java -cp "$(cat target/run.classpath):target/communicator.jar" org.microemu.app.Main \
  --appclassloader system --propertiesjad target/run.jad "$@" "$midlet"
