#!/bin/sh
# Stand-in for the deployment engine's listIU.sh (in /usr/ibm/common/acsi/bin): with -v, prints one
# SoftwareInstance line a unit kept in $ACSI_UNITS (see setenv.sh).
[ "$1" = "-v" ] || { echo "usage: listIU.sh -v" >&2; exit 2; }
[ -n "$ACSI_UNITS" ] || { echo "ACSI environment not set" >&2; exit 1; }
[ -f "$ACSI_UNITS" ] || exit 0
while IFS= read -r unit; do
  [ -n "$unit" ] && echo "SoftwareInstance,InstanceUUID=$unit"
done < "$ACSI_UNITS"
exit 0
