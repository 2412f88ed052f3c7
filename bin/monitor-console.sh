#!/bin/sh
# Console of the daemon batch monitor: sh bin/monitor-console.sh
. "$(dirname "$0")/env.sh"
exec java -cp "$CP" $BXM_OPTS $JAVA_OPTS bxm.batch.daemon.mng.MonitoringDaemonCommand "$@"
