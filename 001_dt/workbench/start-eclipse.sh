#!/usr/bin/env bash
# Starts the Eclipse workbench with the plug-in on the user's display (DISPLAY), building it first
# when it has not been built. Usage: start-eclipse.sh [workspace folder]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
install="$here/target/eclipse"
if [ ! -d "$install/plugins" ]; then
  (cd "$here/../.." && mvn -B -q package -DskipTests)
fi
exec java -jar "$install"/plugins/org.eclipse.equinox.launcher_*.jar \
  -data "${1:-$HOME/app-mod-workspace}" -consoleLog -nosplash
