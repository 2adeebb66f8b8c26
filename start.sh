#!/bin/bash
# Starts stubs/server, then MainActivity under Robolectric against it, and prints what it shows.
# ISHARE_USER=2:seed-key-2 bash start.sh starts as that seeded signed-in user instead of a visitor.
set -e
cd "$(dirname "$0")"
python3 stubs/server/server.py --port 8765 &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
  -Dishare.server=http://127.0.0.1:8765 -Dishare.user="${ISHARE_USER:-}"
