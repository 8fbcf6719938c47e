#!/usr/bin/env bash
# Starts the app in its host (Robolectric) with the stub server running, opens the side menu's
# entry given as $1 (home when none), and writes a picture of it to target/screens/. $2, when given,
# is a partner token (stubs/seed.json), left as the partner's login page would leave it.
set -euo pipefail
cd "$(dirname "$0")/.."
exec tools/with-stub.sh mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false "-Dscreen=${1:-home}" "-Dtoken=${2:-}"
