#!/bin/sh
# A replacement for the DICOM send helper that SendMan starts ($DICOM_HOME/bin/wsendman.sh, with
# DICOM_HOME pointing at stubs/): runs mellevex.stubs.WSendMan with all arguments on the stubs
# module's classpath (built by mvn package/install).
here=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$here/../target/classes:$here/../target/lib/*" mellevex.stubs.WSendMan "$@"
