#!/usr/bin/env bash
# Start command (host part, not a test): the API stand-in, then the app under Robolectric, driven by
# the steps in FILE, or by standard input when no FILE is given. See stubs/host/standin/Phone.java.
set -euo pipefail
cd "$(dirname "$0")/../.."
steps="${1:-}"
if [ -z "$steps" ]; then
  steps=$(mktemp)
  cat > "$steps"
fi
steps=$(realpath "$steps")
exec mvn -B -q test -Dtest=standin.Phone -Dsurefire.failIfNoSpecifiedTests=false -Dstandin.steps="$steps" \
  -Dsurefire.trimStackTrace=true
