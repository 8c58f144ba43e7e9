# Stand-in for the deployment engine's environment script (/var/ibm/common/acsi/setenv.sh).
# Sourced before listIU.sh and deleteRootIU.sh; names the file that keeps the installable units,
# one a line: <uuid>,<name>,<root name>,<version>,<value handed back to deleteRootIU>
ACSI_HOME=/var/ibm/common/acsi
ACSI_UNITS=$ACSI_HOME/units.txt
export ACSI_HOME ACSI_UNITS
