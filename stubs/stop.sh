#!/usr/bin/env bash
# Stops the RunTick stand-in server (stand-in for the app's API, HTTP time and NTP services, for
# local runs and tests) that start.sh started, using the pid in stubs/.run/server.pid.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$DIR/.run/server.pid"
if [ ! -s "$PIDFILE" ]; then echo "stub server not running (no pid file)"; exit 0; fi
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  for _ in $(seq 1 25); do kill -0 "$PID" 2>/dev/null || break; sleep 0.2; done
  if kill -0 "$PID" 2>/dev/null; then kill -9 "$PID"; fi
  echo "stub server stopped (pid $PID)"
else
  echo "stub server was not running (stale pid $PID)"
fi
rm -f "$PIDFILE"
