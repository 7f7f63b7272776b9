#!/usr/bin/env bash
# Starts the server stand-in on a free loopback port, then MicroEmulator on one MIDlet of the suite.
#   ./run.sh [MessengerMidlet|MainMidlet] [extra MicroEmulator options]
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
mkfifo target/server.out.$$
java -cp target/test-classes ServiceStub 0 > target/server.out.$$ &
server=$!
trap 'kill $server 2>/dev/null; rm -f target/server.out.$$' EXIT
read -r port < target/server.out.$$
sed "s#^Server-URL:.*#Server-URL: http://localhost:$port/#" target/communicator.jad > target/run.jad
echo "server stand-in on port $port"
java -cp "$(cat target/run.classpath):target/communicator.jar" org.microemu.app.Main \
  --appclassloader system --propertiesjad target/run.jad "$@" "$midlet"
