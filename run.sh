#!/usr/bin/env bash
# Starts the mod through the example host (example/): xvfb-run -a ./run.sh [--ticks N] [--png FILE] [CHANNEL HEX]...
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/run.classpath ] && [ -d target/classes/example ] || mvn -B -q -DskipTests package
exec java -cp "target/classes:$(cat target/run.classpath)" example.ExampleHost "$@"
