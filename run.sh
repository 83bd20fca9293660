#!/bin/sh
# Starts the Allenex Eclipse host: the headless Equinox runtime that `mvn package` (or verify) assembles in
# runtime/target/eclipse, running one application of the plug-in.
#
# usage: ./run.sh [-data WORKSPACE] APPLICATION [ARGS...]
#   APPLICATION  an application id (com.allenex.infusion.headless, com.allenex.infusion.wizards, ...);
#                a name without a dot is taken as com.allenex.infusion.NAME
#   WORKSPACE    the Eclipse workspace folder; without it a fresh temporary one is used and deleted after
#   ARGS         handed to the application
# Environment: JAVA (default java), JAVA_OPTS (JVM options), ALLENEX_ECLIPSE (the runtime folder),
#              ALLENEX_DEBUG=1 keeps the temporary configuration folder and logs to the console.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
ECLIPSE=${ALLENEX_ECLIPSE:-$HERE/runtime/target/eclipse}
WORKSPACE=
if [ "$1" = "-data" ]; then WORKSPACE=$2; shift 2; fi
[ $# -ge 1 ] || { sed -n '5,12p' "$0"; exit 2; }
APP=$1; shift
case "$APP" in *.*) ;; *) APP=com.allenex.infusion.$APP ;; esac

OSGI=$(ls "$ECLIPSE"/plugins/org.eclipse.osgi-*.jar 2>/dev/null | head -n 1)
[ -n "$OSGI" ] || { echo "no runtime in $ECLIPSE: run 'mvn -B package' first" >&2; exit 2; }

# a configuration area of its own per run (Equinox caches bundle state there)
CONF=$(mktemp -d "${TMPDIR:-/tmp}/allenex-conf.XXXXXX")
cp "$ECLIPSE/configuration/config.ini" "$CONF/"
TMPWS=
if [ -z "$WORKSPACE" ]; then TMPWS=$(mktemp -d "${TMPDIR:-/tmp}/allenex-ws.XXXXXX"); WORKSPACE=$TMPWS; fi
cleanup() { [ -n "$ALLENEX_DEBUG" ] || rm -rf "$CONF"; [ -z "$TMPWS" ] || rm -rf "$TMPWS"; }
trap cleanup EXIT INT TERM

LOG=
[ -z "$ALLENEX_DEBUG" ] || LOG=-consoleLog
set +e
# EclipseLauncher = java -jar "$OSGI" ..., but the framework stops after the application and the exit code is its result
"${JAVA:-java}" $JAVA_OPTS -cp "$OSGI" "$HERE/runtime/src/main/java/EclipseLauncher.java" \
  -configuration "$CONF" -data "$WORKSPACE" $LOG -application "$APP" "$@"
RC=$?
exit $RC
