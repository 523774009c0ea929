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
# lets role $2 log in to the databases $1 from this machine with no password (a "trust" line)
trust() {
	local line="host $1 $2 samehost trust"
	if ! grep -qxF "$line" "$hba"; then
		sed -i "1i $line" "$hba"
		psql_admin "-c \"select pg_reload_conf()\"" >/dev/null
	fi
}
# drops database $1 if it is there and creates it anew (further arguments: its options)
newdb() {
	psql_admin "-c \"set client_min_messages = warning\" -c \"drop database if exists $1 with (force)\""
	psql_admin "-c \"create database $*\""
}
psql_admin "-tc \"select 1 from pg_roles where rolname = 'automed'\"" | grep -q 1 ||
	psql_admin "-c \"create role automed login createdb password 'automed'\""
psql_admin "-tc \"select 1 from pg_roles where rolname = 'demo_user'\"" | grep -q 1 ||
	psql_admin "-c \"create role demo_user login\""
# JDBC connects over TCP, where this server asks for a password; demo_user has none
hba=$(psql_admin "-tAc \"show hba_file\"")
trust university1,university2,university3,university4,university5 demo_user
for n in 1 2 3 4 5; do
	newdb university$n
	psql_admin "-d university$n" <001_biomap/src/main/resources/university/university$n.sql
	psql_admin "-d university$n -c \"grant select on all tables in schema public to demo_user\""
done
# The data sources of CATHWrapping and GlobalWrapping (001_biomap xml.biomap): the user sqlex,
# with no password like demo_user, and the databases cath and global.
psql_admin "-tc \"select 1 from pg_roles where rolname = 'sqlex'\"" | grep -q 1 ||
	psql_admin "-c \"create role sqlex login\""
trust cath,global sqlex
for db in cath global; do
	newdb $db
	psql_admin "-d $db" <001_biomap/src/main/resources/xml/biomap/$db.sql
	psql_admin "-d $db -c \"grant select on all tables in schema public to sqlex\""
done
# The XML Schema editor: Open database reads automeddata as postgres, Output Relational Schema
# writes to automedoutput as automed; both log in from this machine with no password ("trust")
trust automeddata postgres
trust automedoutput automed
newdb automeddata
psql_admin "-d automeddata" <001_biomap/src/main/resources/xmlschema/automeddata.sql
newdb automedoutput owner automed
