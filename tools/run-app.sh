#!/usr/bin/env bash
# Starts the real MainActivity under Robolectric against a server (default: the stand-in broker on
# 127.0.0.1:8787), prints its screen and takes commands on standard input (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
exec java -Xmx2g -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging.enabled=false \
  -Daldadex.host.url="${1:-http://127.0.0.1:8787}" \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" org.junit.runner.JUnitCore com.aldadex.trading.AppHost
