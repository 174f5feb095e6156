#!/usr/bin/env bash
# Prepares the database of conf/taskd.env: installs mariadb-server from Debian's packages when it is
# missing, starts it, creates the database and its user and loads db/schema.sql. Safe to run again.
set -e
cd "$(dirname "$0")/.."
. conf/taskd.env
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client
fi
if ! mysqladmin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 1 60); do
        mysqladmin ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
DB_NAME="${DB_URL##*/}"
mariadb -e "CREATE DATABASE IF NOT EXISTS $DB_NAME;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL ON $DB_NAME.* TO '$DB_USER'@'localhost';"
mariadb "$DB_NAME" < db/schema.sql
