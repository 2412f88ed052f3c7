# Settings shared by the start scripts (sourced by them). JAVA_OPTS comes last, so its -D settings win.
BXM_HOME=$(cd "$(dirname "$0")/.." && pwd)
CP="$BXM_HOME/target/classes:$BXM_HOME/target/lib/*"
BXM_OPTS="-Ddaemon.server.address=127.0.0.1 -Djava.rmi.server.hostname=127.0.0.1
 -Dconfig-location=file:$BXM_HOME/target/classes/config/bxm-batch.xml
 -Dbatch.domain.id=D01
 -Djob.execute.file=$BXM_HOME/stubs/shl/runBatchJob.sh
 -Ddaemon.execute.file=$BXM_HOME/bin/batch-daemon.sh"
export BAT_HOME="${BAT_HOME:-$BXM_HOME/stubs}"
