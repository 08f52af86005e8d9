#!/usr/bin/env bash
# "Start the app": starts the stand-in server (stubs/), builds, launches MainActivity under
# Robolectric against it, runs the steps given as arguments (see src/test/kotlin/cc/runtick/app/
# StartApp.kt), prints the UI tree and saves app/target/screenshots/app.png. A stand-in that this
# script started is stopped again at the end.
#   ./start-app.sh
#   ./start-app.sh 'type:自定义 ID，全局唯一=coach' 'type:请输入密码=secret' 'click:登录' 'wait:创建房间'
# Env PORT / TIME_PORT / NTP_PORT move the stand-in's ports (see stubs/start.sh).
set -euo pipefail
cd "$(dirname "$0")"
export PORT=${PORT:-8787} TIME_PORT=${TIME_PORT:-8443}
if ! { [ -s stubs/.run/server.pid ] && kill -0 "$(cat stubs/.run/server.pid)" 2>/dev/null; }; then
  bash stubs/start.sh
  trap 'bash stubs/stop.sh' EXIT
fi
steps=""
for step in "$@"; do steps="$steps$step;;"; done
mvn -B -q -pl app -am test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.rerunFailingTestsCount=0 "-Dsteps=$steps" \
  -Dstub.url="http://127.0.0.1:$PORT/" -Dstub.timeUrl="https://127.0.0.1:$TIME_PORT/api/ct.do"
