#!/usr/bin/env bash
# Starts the Eclipse IDE workbench (org.eclipse.ui.ide.workbench) with the Gloop UI plug-in and stubs/ installed,
# from the p2 repository that 'mvn verify' assembles in io.toro.coder.gloop.ide/target/repository.
#
#   ./run-ide.sh            start the IDE on $DISPLAY, for a person to use; ends when the IDE is closed
#   ./run-ide.sh --check    start it under its own Xvfb, wait for the workbench window, take a screenshot
#                           (target/ide/screenshot.png), then end the IDE and Xvfb (exit 0 if the window came up)
#
# The workspace is target/ide/workspace. Before the IDE, the loopback stand-in for the Integrate server
# (io.toro.coder.stubs.integrate.IntegrateServerStandIn) is started on a free port of 127.0.0.1, serving the
# workspace project "integrate" (INTEGRATE_PORT picks the port); the IDE gets its URL as the system property
# io.toro.coder.integrate.url, and the stand-in ends with the IDE. Its log is target/ide/integrate.log.
# Needs java 17, and for --check xvfb, xdotool and imagemagick.
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
REPO="${REPO:-$HERE/io.toro.coder.gloop.ide/target/repository}"
RUN="${RUN:-$HERE/target/ide}"
SHOT="$RUN/screenshot.png"
TIMEOUT="${TIMEOUT:-180}"
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
CHECK=""
[ "${1:-}" = "--check" ] && CHECK=1

[ -d "$REPO/plugins" ] || { echo "no $REPO/plugins: run 'mvn verify' first" >&2; exit 1; }
[ -n "$CHECK" ] || [ -n "${DISPLAY:-}" ] || { echo "no DISPLAY: set one, or use --check" >&2; exit 1; }

rm -rf "$RUN/configuration"
mkdir -p "$RUN/configuration" "$RUN/workspace"

# osgi.bundles: every bundle of the repository; the few that must be started get a start level.
framework=""
launcher=""
bundles=()
for jar in "$REPO"/plugins/*.jar; do
  bsn="$(basename "$jar")"; bsn="${bsn%%_*}"
  case "$bsn" in
    org.eclipse.osgi)              framework="$jar"; continue ;;
    org.eclipse.equinox.launcher)  launcher="$jar"; continue ;;
    org.eclipse.equinox.common)    start="@2:start" ;;
    org.apache.felix.scr)          start="@2:start" ;;
    org.eclipse.equinox.event)     start="@2:start" ;;
    org.eclipse.core.runtime)      start="@start" ;;
    # SPI Fly stays installed but not started: its weaving breaks groovy-json's ServiceLoader lookup
    *)                             start="" ;;
  esac
  bundles+=("reference:file:$jar$start")
done
[ -n "$framework" ] && [ -n "$launcher" ] || { echo "org.eclipse.osgi or launcher missing in $REPO" >&2; exit 1; }

{
  echo "osgi.framework=file:$framework"
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
  echo "osgi.instance.area=file:$RUN/workspace"
  echo "osgi.configuration.cascaded=false"
} > "$RUN/configuration/config.ini"

started_xvfb=""
if [ -n "$CHECK" ]; then
  export DISPLAY=":${XVFB_DISPLAY:-97}"
  Xvfb "$DISPLAY" -screen 0 1600x1000x24 -nolisten tcp >"$RUN/xvfb.log" 2>&1 &
  started_xvfb=$!
  sleep 1
fi
export NO_AT_BRIDGE=1   # no accessibility bus on a bare X server

cleanup() {
  if [ -n "${ide_pid:-}" ] && kill "$ide_pid" 2>/dev/null; then
    for _ in $(seq 20); do kill -0 "$ide_pid" 2>/dev/null || break; sleep 0.5; done
    kill -9 "$ide_pid" 2>/dev/null || true
    wait "$ide_pid" 2>/dev/null || true
  fi
  if [ -n "${integrate_pid:-}" ]; then kill "$integrate_pid" 2>/dev/null || true; wait "$integrate_pid" 2>/dev/null || true; fi
  if [ -n "$started_xvfb" ]; then kill "$started_xvfb" 2>/dev/null || true; wait "$started_xvfb" 2>/dev/null || true; fi
}
trap cleanup EXIT

# the Integrate server stand-in, on loopback only; it prints the address it listens on
mkdir -p "$RUN/workspace/integrate"
"$JAVA" -cp "$REPO/plugins/*" io.toro.coder.stubs.integrate.IntegrateServerStandIn "${INTEGRATE_PORT:-0}" \
  "$RUN/workspace/integrate" >"$RUN/integrate.log" 2>&1 &
integrate_pid=$!
integrate_url=""
for _ in $(seq 60); do
  integrate_url="$(grep -o 'http://127\.0\.0\.1:[0-9]*' "$RUN/integrate.log" 2>/dev/null | head -1 || true)"
  [ -n "$integrate_url" ] && break
  kill -0 "$integrate_pid" 2>/dev/null || break
  sleep 0.5
done
[ -n "$integrate_url" ] || { echo "the Integrate server stand-in did not start:" >&2; cat "$RUN/integrate.log" >&2; exit 1; }
echo "Integrate server stand-in pid $integrate_pid on $integrate_url, log $RUN/integrate.log"

"$JAVA" -Xmx1g -Dosgi.requiredJavaVersion=17 -Dio.toro.coder.integrate.url="$integrate_url" \
  -jar "$launcher" \
  -install "$REPO" \
  -configuration "$RUN/configuration" \
  -data "$RUN/workspace" \
  -application org.eclipse.ui.ide.workbench \
  -consoleLog -clean >"$RUN/ide.log" 2>&1 &
ide_pid=$!
echo "IDE pid $ide_pid on DISPLAY=$DISPLAY, log $RUN/ide.log"

if [ -z "$CHECK" ]; then
  wait "$ide_pid"
  exit $?
fi

# wait for the workbench window (no product here: its title holds "workspace")
win=""
for _ in $(seq "$TIMEOUT"); do
  kill -0 "$ide_pid" 2>/dev/null || { echo "IDE exited early:" >&2; tail -40 "$RUN/ide.log" >&2; exit 1; }
  win="$(xdotool search --onlyvisible --name 'workspace' 2>/dev/null | head -1 || true)"
  [ -n "$win" ] && break
  sleep 1
done
[ -n "$win" ] || { echo "no workbench window after ${TIMEOUT}s" >&2; tail -40 "$RUN/ide.log" >&2; exit 1; }
echo "workbench window: $(xdotool getwindowname "$win")"
sleep "${SETTLE:-8}"   # let the workbench finish painting
import -window root "$SHOT"
echo "screenshot: $SHOT"
