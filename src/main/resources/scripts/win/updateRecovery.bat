@echo off
rem Sets the recovery of the service named by the first argument: restart it after a failure.
sc failure %1 reset= 86400 actions= restart/60000/restart/60000/restart/60000
sc failureflag %1 1
