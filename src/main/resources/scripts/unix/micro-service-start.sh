#!/bin/sh
# Starts {service_desc} as a daemon under jsvc, with the installed JRE.
SERVICE_HOME="{install_path}/{service_dir}"
CLASSPATH=$(echo "$SERVICE_HOME"/lib/*.jar | tr ' ' ':')
mkdir -p "$SERVICE_HOME/logs"
exec "$SERVICE_HOME/bin/jsvc" \
    -home "{java_home}" \
    -cwd "$SERVICE_HOME" \
    -cp "$CLASSPATH" \
    -pidfile "$SERVICE_HOME/{service_alias}.pid" \
    -outfile "$SERVICE_HOME/logs/{service_alias}.out" \
    -errfile '&1' \
    -Xmx{service_size}m \
    -Dlogback.configurationFile="$SERVICE_HOME/config/logback.groovy" \
    {service_class}
