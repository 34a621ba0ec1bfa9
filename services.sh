#!/usr/bin/env bash
# Starts the outside services' stand-ins (stubs/): ./services.sh DATA_DIR [PROXY_PORT]
here="$(cd "$(dirname "$0")" && pwd)"
[ -f "$here/stubs/target/certs/truststore.p12" ] || sh "$here/stubs/certs.sh" "$here/stubs/target/certs" >&2
HOST_JAVA_OPTS="${HOST_JAVA_OPTS:-} -Dstandin.certs=$here/stubs/target/certs" \
    HOST_MAIN=org.zennoren.stubs.services.StandInServer exec "$here/host.sh" "$@"
