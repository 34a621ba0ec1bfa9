#!/usr/bin/env bash
# Starts the stand-in host (stubs/) with this plug-in: ./host.sh [--data-dir DIR] [COMMAND ARGS...]
# JVM flags (for example the stand-in services' proxy and trust store) go in HOST_JAVA_OPTS.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -f stubs/pom.xml install -DskipTests >&2
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java ${HOST_JAVA_OPTS:-} -cp "target/classes:$(cat target/classpath.txt)" "${HOST_MAIN:-org.graylog2.Host}" "$@"
