#!/bin/sh
# Daemon batch monitor: sh bin/monitor.sh [-onlymem]
. "$(dirname "$0")/env.sh"
exec java -cp "$CP" $BXM_OPTS $JAVA_OPTS bxm.batch.daemon.mng.MonitoringDaemonMain "$@"
