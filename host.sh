#!/usr/bin/env bash
# Starts the stand-in host (stubs/) with this plug-in: ./host.sh [--data-dir DIR] [COMMAND ARGS...]
# JVM flags (for example the stand-in services' proxy and trust store) go in HOST_JAVA_OPTS.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
build() {
    local out
    out="$(mvn -B -q "$@" 2>&1)" || { echo "$out" >&2; exit 1; }
}
build -f "$here/stubs/pom.xml" install -DskipTests
build -f "$here/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$here/target/classpath.txt"
exec java ${HOST_JAVA_OPTS:-} -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" "${HOST_MAIN:-org.graylog2.Host}" "$@"
