#!/bin/bash
# Starts the program on $DISPLAY from the bundles that `mvn -B -DskipTests package` gathered in
# runtime/target and plugins/target/bundles.
# Usage: ./run.sh [workspace] [more Eclipse arguments]  (workspace: target/workspace)
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
ws=$(realpath -m "${1:-$root/target/workspace}")
[ $# -gt 0 ] && shift
plugins=$root/runtime/target/plugins
fw=$root/runtime/target/framework
run=$root/target/run
[ -d "$plugins" ] || { echo "Build first: mvn -B -DskipTests package" >&2; exit 1; }
rm -rf "$run/configuration" && mkdir -p "$run/configuration" "$ws"
bundles=
for jar in "$plugins"/*.jar "$root"/plugins/target/bundles/*.jar; do
  case $(basename "$jar") in
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) level=@2:start ;;
    org.eclipse.core.runtime-*) level=@start ;;
    *) level= ;;
  esac
  bundles+="${bundles:+,}reference:file:$jar$level"
done
cat > "$run/configuration/config.ini" <<CONFIG
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=net.jalvivia.udig.application
CONFIG
exec java -Dosgi.framework="file:$(ls "$fw"/org.eclipse.osgi-*.jar)" \
  -jar "$(ls "$fw"/org.eclipse.equinox.launcher-*.jar)" \
  -install "$run" -configuration "$run/configuration" -data "$ws" \
  -application net.jalvivia.udig.application -consoleLog -clearPersistedState -clean "$@"
