#!/usr/bin/env bash
# Starts the RunTick stand-in server (stand-in for the app's API, HTTP time and NTP services, for
# local runs and tests) in the background. Makes stubs/.run/ with a self-signed certificate for
# 127.0.0.1/localhost and a PKCS12 Java trust store (password "changeit") if they are missing,
# then runs `node server.js`, writes its pid to .run/server.pid and waits until the API answers.
# Env: PORT (8787), TIME_PORT (8443), NTP_PORT (123). Stop it with stop.sh.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$DIR/.run"
PORT="${PORT:-8787}"
STOREPASS=changeit
mkdir -p "$RUN"

if [ ! -s "$RUN/key.pem" ] || [ ! -s "$RUN/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
    -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
    -keyout "$RUN/key.pem" -out "$RUN/cert.pem" >/dev/null 2>&1
  rm -f "$RUN/truststore.p12" # a new certificate needs a new trust store
fi
if [ ! -s "$RUN/truststore.p12" ]; then
  if command -v keytool >/dev/null 2>&1; then
    keytool -importcert -noprompt -storetype PKCS12 -alias stub -storepass "$STOREPASS" \
      -file "$RUN/cert.pem" -keystore "$RUN/truststore.p12" >/dev/null 2>&1 \
      || { echo "start.sh: keytool could not make $RUN/truststore.p12" >&2; exit 1; }
  else
    echo "start.sh: keytool not found; no Java trust store made" >&2
  fi
fi

if [ -s "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
  echo "stub server already running (pid $(cat "$RUN/server.pid"))"
  exit 0
fi
nohup node "$DIR/server.js" >"$RUN/server.log" 2>&1 &
echo $! >"$RUN/server.pid"

for _ in $(seq 1 50); do
  if curl -s -o /dev/null "http://127.0.0.1:$PORT/api/clock?clientSentAt=0"; then
    echo "stub server running (pid $(cat "$RUN/server.pid")); log: $RUN/server.log"
    exit 0
  fi
  if ! kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then break; fi
  sleep 0.2
done
echo "start.sh: stub server did not answer on port $PORT" >&2
cat "$RUN/server.log" >&2
exit 1
