#!/usr/bin/env bash
# Starts PostgreSQL (installing Debian's package when it is missing), creates the role and the
# database that mellevex.env names, and loads the schema. Run as root.
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
if ! command -v pg_lsclusters >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
    pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -n 1)" main
fi
read -r ver name port status _ <<<"$(pg_lsclusters -h | head -n 1)"
[ "$status" = online ] || pg_ctlcluster "$ver" "$name" start
for i in $(seq 30); do
    su postgres -c "psql -p $port -qAtc 'select 1'" >/dev/null 2>&1 && break
    sleep 1
done
su postgres -c "psql -p $port -qv ON_ERROR_STOP=1" <<'SQL'
DO $$ BEGIN
    IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'mellevex') THEN
        CREATE ROLE mellevex LOGIN PASSWORD 'mellevex';
    END IF;
END $$;
SELECT 'CREATE DATABASE mellevex OWNER mellevex'
 WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'mellevex') \gexec
SQL
PGPASSWORD=mellevex psql -h 127.0.0.1 -p "$port" -U mellevex -d mellevex -qv ON_ERROR_STOP=1 \
    -f "$top/mellevex/conf/schema.sql"
