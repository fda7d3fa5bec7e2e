#!/bin/sh
# Starts the stand-in server with the built plug-in (build first, see the README); lines come from stdin.
cd "$(dirname "$0")/.." || exit 1
exec java -cp "target/classes:target/lib/*" standin.Server "${1:-run}"
