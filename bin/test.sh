#!/usr/bin/env bash
# The one test command: starts PostgreSQL (bin/db.sh), then builds every module and runs all tests
# with the sample environment, its files under mellevex/target/test-var.
set -e
cd "$(dirname "$0")/.."
bash bin/db.sh
export MELLEVEX_VAR=$PWD/mellevex/target/test-var
export MELLEVEX_CONF=$MELLEVEX_VAR/conf
. mellevex/conf/mellevex.env
mvn -B install "$@"
