#!/bin/bash
# Starts Debian's apache2 with mod_dav/mod_dav_fs for the WebDAV tests: DIR/share served at "/" on
# 127.0.0.1:PORT only, with Basic auth for USER/PASSWORD; its own config, pid, logs and lock db under DIR.
# Usage: webdav.sh DIR PORT USER PASSWORD   (needs root and apache2 + apache2-utils; prints apache2's pid)
set -euo pipefail
DIR=$(realpath -m "$1"); PORT=$2; USER_NAME=$3; PASSWORD=$4; PATH=$PATH:/usr/sbin; MODULES=/usr/lib/apache2/modules
mkdir -p "$DIR"/{share,lock,run}
# apache's workers run as www-data (it refuses root): they own the share and the lock db, and may pass
# through DIR's folders (temp folders are often 0700).
chown -R www-data:www-data "$DIR/share" "$DIR/lock"
D=$DIR
while [ "$D" != / ]; do
  [ -n "$(find "$D" -maxdepth 0 -perm -o+x)" ] || chmod o+x "$D"
  D=$(dirname "$D")
done
htpasswd -b -c "$DIR/htpasswd" "$USER_NAME" "$PASSWORD" 2>/dev/null
cat > "$DIR/httpd.conf" <<EOF
ServerRoot "$DIR"
ServerName 127.0.0.1
Listen 127.0.0.1:$PORT
DefaultRuntimeDir "$DIR/run"
PidFile "$DIR/run/httpd.pid"
ErrorLog "$DIR/error.log"
LogLevel warn
LoadModule mpm_event_module $MODULES/mod_mpm_event.so
LoadModule authn_core_module $MODULES/mod_authn_core.so
LoadModule authn_file_module $MODULES/mod_authn_file.so
LoadModule authz_core_module $MODULES/mod_authz_core.so
LoadModule authz_user_module $MODULES/mod_authz_user.so
LoadModule auth_basic_module $MODULES/mod_auth_basic.so
LoadModule mime_module $MODULES/mod_mime.so
LoadModule dav_module $MODULES/mod_dav.so
LoadModule dav_fs_module $MODULES/mod_dav_fs.so
User www-data
Group www-data
StartServers 1
TypesConfig /etc/mime.types
DavLockDB "$DIR/lock/DavLock"
DocumentRoot "$DIR/share"
<Directory "$DIR/share">
  Dav On
  AllowOverride None
  AuthType Basic
  AuthName "webdav"
  AuthUserFile "$DIR/htpasswd"
  Require valid-user
</Directory>
EOF
apache2 -f "$DIR/httpd.conf" -k start </dev/null >"$DIR/apache2.out" 2>&1 || { cat "$DIR/apache2.out" >&2; exit 1; }
for _ in $(seq 100); do
  if [ -s "$DIR/run/httpd.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then
    cat "$DIR/run/httpd.pid"; exit 0
  fi
  sleep 0.1
done
cat "$DIR/apache2.out" "$DIR/error.log" >&2
exit 1
