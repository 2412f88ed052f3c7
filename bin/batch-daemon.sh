#!/bin/sh
# Batch daemon: sh bin/batch-daemon.sh [-master|-start|-slave|-receiver|-stop]
. "$(dirname "$0")/env.sh"
exec java -cp "$CP" $BXM_OPTS $JAVA_OPTS bxm.batch.daemon.BatchDaemonMain "$@"
