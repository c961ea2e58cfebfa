#!/bin/sh
# Installs and starts MariaDB, lets root in with ShareManager's password, loads the schema.
set -e
dpkg -s mariadb-server >/dev/null 2>&1 || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server; }
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('DB_PASSWORD')"
mariadb < "$(dirname "$0")/src/main/resources/schema.sql"
