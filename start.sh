#!/usr/bin/env bash
# Starts the app under Robolectric against the stub server of stubs/server (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
port="${PORT:-8089}"
java stubs/server/stubserver/StubServer.java "$port" &
server=$!
trap 'kill $server' EXIT
sleep 2
mvn -q test -Dtest=StartApp -Dproxyconnector.configuration.url="http://127.0.0.1:$port/config.json"
