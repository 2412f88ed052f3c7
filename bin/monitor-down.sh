#!/bin/sh
# Brings the daemon batch monitor down: sh bin/monitor-down.sh -stop|-stopall
. "$(dirname "$0")/env.sh"
exec java -cp "$CP" $BXM_OPTS $JAVA_OPTS bxm.batch.daemon.mng.MonitoringDaemonDown "$@"
