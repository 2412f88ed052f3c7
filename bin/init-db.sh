#!/bin/sh
# Creates the database batchdaemon on 127.0.0.1:5432 (user postgres) if missing and loads the schema.
BXM_HOME=$(cd "$(dirname "$0")/.." && pwd)
psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'batchdaemon'" | grep -q 1 \
  || createdb -h 127.0.0.1 -U postgres batchdaemon || exit 1
PGOPTIONS=--client-min-messages=warning psql -q -h 127.0.0.1 -U postgres -d batchdaemon -v ON_ERROR_STOP=1 -f "$BXM_HOME/src/main/resources/schema.sql"
