#!/usr/bin/env bash
# Sets up the PostgreSQL server of this machine for the repositories: the user that
# repository.properties names, allowed to create the repository databases.
# Run as root (or as a user that may run psql as postgres); it can be run again.
set -euo pipefail
psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -q $*"; }
psql_admin "-tc \"select 1 from pg_roles where rolname = 'automed'\"" | grep -q 1 ||
	psql_admin "-c \"create role automed login createdb password 'automed'\""
