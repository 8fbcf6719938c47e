#!/usr/bin/env bash
# Runs a command with the stub server (stubs/server.js) listening on STUB_PORT (8765 unless set),
# the port the app's settings (src/main/res/raw/app_settings.json) point at.
set -euo pipefail
cd "$(dirname "$0")/.."
export PORT="${STUB_PORT:-8765}"
mkdir -p target
node stubs/server.js > target/stub.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
  sleep 0.2
done
"$@"
