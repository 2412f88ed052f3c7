#!/bin/sh
# Stand-in for the batch runtime's daemon batch start script; it runs no job.
# Called as: startDaemonBatch.sh <app> <jobId>. Leaves a background process for DAEMON_BATCH_SECONDS
# (default 300) whose command line holds "jobname=<jobId> ", as a running daemon batch's does, records
# the start and that pid in $BATCH_STUB_LOG (default /tmp/batch-stub.log), and writes nothing to its
# own output.
sh -c 'sleep "$1"; exit 0' "jobname=$2 " "${DAEMON_BATCH_SECONDS:-300}" </dev/null >/dev/null 2>&1 &
echo "startDaemonBatch [$1] [$2] pid $!" >> "${BATCH_STUB_LOG:-/tmp/batch-stub.log}"
