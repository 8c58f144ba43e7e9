#!/bin/sh
# Stand-in for the deployment engine's deleteRootIU.sh (in /usr/ibm/common/acsi/bin): removes the
# unit with the given UUID from $ACSI_UNITS (see setenv.sh); non-zero for an unknown UUID.
[ $# -eq 2 ] || { echo "usage: deleteRootIU.sh <uuid> <value>" >&2; exit 2; }
[ -n "$ACSI_UNITS" ] || { echo "ACSI environment not set" >&2; exit 1; }
grep -q "^$1," "$ACSI_UNITS" 2>/dev/null || { echo "Unknown installable unit: $1" >&2; exit 1; }
grep -v "^$1," "$ACSI_UNITS" > "$ACSI_UNITS.new"
mv "$ACSI_UNITS.new" "$ACSI_UNITS"
echo "Deleted installable unit $1"
