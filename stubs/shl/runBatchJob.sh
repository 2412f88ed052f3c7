#!/bin/sh
# Stand-in for the batch runtime's job launcher (job.execute.file); it runs no job.
# Called as: sh runBatchJob.sh <appLocation> <app> <job> @DomainId:<id> [@StepOpt:.. @StepInfo:..] [params...]
# Records its arguments, one [..] each, in $BATCH_STUB_LOG (default /tmp/batch-stub.log) and exits 0
# when <appLocation>/META-INF/jobs/<job>.xml exists, 1 otherwise.
{ printf 'runBatchJob'; printf ' [%s]' "$@"; echo; } >> "${BATCH_STUB_LOG:-/tmp/batch-stub.log}"
[ -f "$1/META-INF/jobs/$3.xml" ]
