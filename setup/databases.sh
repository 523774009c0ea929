#!/usr/bin/env bash
# Sets up the PostgreSQL server of this machine for the repositories: the user that
# repository.properties names, allowed to create the repository databases. Then the data
# sources of the university examples: the user demo_user, who may read them from this machine
# with no password (a "trust" line of pg_hba.conf), and the databases university1..university5,
# made anew from 001_biomap/src/main/resources/university/universityN.sql.
# Run as root (or as a user that may run psql as postgres); it can be run again.
set -euo pipefail
cd "$(dirname "$0")/.."
psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -q $*"; }
psql_admin "-tc \"select 1 from pg_roles where rolname = 'automed'\"" | grep -q 1 ||
	psql_admin "-c \"create role automed login createdb password 'automed'\""
psql_admin "-tc \"select 1 from pg_roles where rolname = 'demo_user'\"" | grep -q 1 ||
	psql_admin "-c \"create role demo_user login\""
# JDBC connects over TCP, where this server asks for a password; demo_user has none
hba=$(psql_admin "-tAc \"show hba_file\"")
trust="host university1,university2,university3,university4,university5 demo_user samehost trust"
if ! grep -qxF "$trust" "$hba"; then
	sed -i "1i $trust" "$hba"
	psql_admin "-c \"select pg_reload_conf()\"" >/dev/null
fi
for n in 1 2 3 4 5; do
	psql_admin "-c \"set client_min_messages = warning\" -c \"drop database if exists university$n with (force)\""
	psql_admin "-c \"create database university$n\""
	psql_admin "-d university$n" <001_biomap/src/main/resources/university/university$n.sql
	psql_admin "-d university$n -c \"grant select on all tables in schema public to demo_user\""
done
# The XML Schema editor: Open database reads automeddata as postgres, Output Relational Schema
# writes to automedoutput as automed; both log in from this machine with no password ("trust")
for line in "host automeddata postgres samehost trust" "host automedoutput automed samehost trust"; do
	if ! grep -qxF "$line" "$hba"; then
		sed -i "1i $line" "$hba"
		psql_admin "-c \"select pg_reload_conf()\"" >/dev/null
	fi
done
psql_admin "-c \"set client_min_messages = warning\" -c \"drop database if exists automeddata with (force)\""
psql_admin "-c \"create database automeddata\""
psql_admin "-d automeddata" <001_biomap/src/main/resources/xmlschema/automeddata.sql
psql_admin "-c \"set client_min_messages = warning\" -c \"drop database if exists automedoutput with (force)\""
psql_admin "-c \"create database automedoutput owner automed\""
