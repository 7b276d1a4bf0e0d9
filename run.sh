#!/bin/sh
# Starts the operator panel in an Eclipse 4.26 workbench under Equinox, with the bundles that
# `mvn package` copied into target/plugins and the plug-in jar in target/. Extra arguments go to
# Equinox and the application.
# Env: PROFILES (profiles file, default ./profiles.properties), DATA (workspace, default
#      target/workspace), CONF (default target/configuration), JAVA (default java), JAVA_OPTS.
set -eu
cd "$(dirname "$0")"
T=$PWD/target
PROFILES=${PROFILES:-$PWD/profiles.properties}
DATA=${DATA:-$T/workspace}
CONF=${CONF:-$T/configuration}
OSGI=$(ls "$T"/plugins/org.eclipse.osgi-[0-9]*.jar)
LAUNCHER=$(ls "$T"/plugins/org.eclipse.equinox.launcher-[0-9]*.jar)
rm -rf "$CONF"; mkdir -p "$CONF"            # fresh OSGi state each run; preferences and workbench state live in $DATA
bundles=""
for j in "$T"/plugins/*.jar "$T"/com.evleren.operatorpanel.localextensionplugin-[0-9]*[0-9T].jar; do
  case "$j" in "$OSGI"|"$LAUNCHER") continue;; esac   # the framework and the launcher are not installed as bundles
  case "$(basename "$j")" in
    org.apache.felix.scr-*)          s="@2:start" ;;  # Declarative Services: e4 services
    org.eclipse.equinox.common-*)    s="@2:start" ;;
    org.eclipse.equinox.event-*)     s="@2:start" ;;  # EventAdmin, used by the e4 event broker
    org.eclipse.core.runtime-*)      s="@start"   ;;  # registry and application container
    *)                               s=""         ;;
  esac
  bundles="$bundles${bundles:+,}reference:file:$j$s"
done
cat > "$CONF/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=com.evleren.operatorpanel.localextensionplugin.application
INI
# The launcher's Main runs the framework and then calls System.exit, so closing the window ends the process.
exec ${JAVA:-java} -Dosgi.framework="file:$OSGI" -Dcom.evleren.operatorpanel.profiles="$PROFILES" ${JAVA_OPTS:-} \
  -jar "$LAUNCHER" -configuration "$CONF" -data "$DATA" \
  -application com.evleren.operatorpanel.localextensionplugin.application -consoleLog "$@"
