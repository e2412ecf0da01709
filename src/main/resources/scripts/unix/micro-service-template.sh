#!/bin/sh
### BEGIN INIT INFO
# Provides:          {service_alias}
# Required-Start:    $local_fs $remote_fs $network
# Required-Stop:     $local_fs $remote_fs $network
# Default-Start:     2 3 4 5
# Default-Stop:      0 1 6
# Short-Description: {service_desc}
### END INIT INFO
# chkconfig: 345 90 10
# description: {service_desc}

SERVICE_HOME="{install_path}/{service_dir}"
PIDFILE="$SERVICE_HOME/{service_alias}.pid"

case "$1" in
    start) "$SERVICE_HOME/bin/start.sh" ;;
    stop) "$SERVICE_HOME/bin/stop.sh" ;;
    restart) "$SERVICE_HOME/bin/stop.sh"; "$SERVICE_HOME/bin/start.sh" ;;
    status)
        if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
            echo "{service_alias} is running"
        else
            echo "{service_alias} is stopped"
            exit 3
        fi
        ;;
    *) echo "Usage: $0 {start|stop|restart|status}"; exit 1 ;;
esac
