#!/usr/bin/env bash
# Starts the outside services' stand-ins (stubs/): ./services.sh DATA_DIR [PROXY_PORT]
HOST_MAIN=org.zennoren.stubs.services.StandInServer exec "$(dirname "$0")/host.sh" "$@"
