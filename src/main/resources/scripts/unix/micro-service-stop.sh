#!/bin/sh
# Stops {service_desc}, started by start.sh, through jsvc.
SERVICE_HOME="{install_path}/{service_dir}"
CLASSPATH=$(echo "$SERVICE_HOME"/lib/*.jar | tr ' ' ':')
exec "$SERVICE_HOME/bin/jsvc" -stop \
    -home "{java_home}" \
    -cp "$CLASSPATH" \
    -pidfile "$SERVICE_HOME/{service_alias}.pid" \
    {service_class}
