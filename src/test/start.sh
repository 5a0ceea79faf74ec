#!/usr/bin/env bash
# Starts the app under Robolectric (the host standing for the Android device), with the simulated
# driver board of stubs/board on /dev/ttyS3 (needs root). Input: the file given as $1, else stdin.
# Screens print as text and are saved under target/screens/.
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt >&2
input="${1:-}"
[ -n "$input" ] && input="$(realpath "$input")"
exec java -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=src/test/hosts --add-opens java.base/java.io=ALL-UNNAMED \
    -Dstart.input="$input" \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:target/androidx-core/classes.jar:$(cat target/test-classpath.txt)" \
    org.junit.runner.JUnitCore com.talvovik.vending.host.StartApp
