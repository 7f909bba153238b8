#!/bin/bash
# Starts Debian's samba (smbd) for the SMB tests: one share "share" on DIR/share, the current Unix
# user with PASSWORD, on 127.0.0.1:PORT only, SMB1 (NT1, for jcifs) up to SMB3 (for smbj).
# Usage: samba.sh DIR PORT PASSWORD   (needs root and the samba package; prints smbd's pid)
set -euo pipefail
DIR=$1; PORT=$2; PASSWORD=$3; ME=$(id -un); PATH=$PATH:/usr/sbin
mkdir -p "$DIR"/{share,private,lock,state,cache,pid,ncalrpc}
cat > "$DIR/smb.conf" <<EOF
[global]
  server role = standalone server
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = $PORT
  disable netbios = yes
  server min protocol = NT1
  ntlm auth = yes
  map to guest = bad user
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes
  passdb backend = tdbsam:$DIR/private/passdb.tdb
  private dir = $DIR/private
  lock directory = $DIR/lock
  state directory = $DIR/state
  cache directory = $DIR/cache
  pid directory = $DIR/pid
  ncalrpc dir = $DIR/ncalrpc
  log file = $DIR/smbd.log
[share]
  path = $DIR/share
  read only = no
  valid users = $ME
EOF
printf '%s\n%s\n' "$PASSWORD" "$PASSWORD" | smbpasswd -c "$DIR/smb.conf" -s -a "$ME" >/dev/null
smbd --foreground -s "$DIR/smb.conf" </dev/null >"$DIR/smbd.out" 2>&1 &
PID=$!
for _ in $(seq 100); do
  if (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then echo "$PID"; exit 0; fi
  kill -0 "$PID" 2>/dev/null || break
  sleep 0.1
done
cat "$DIR/smbd.out" >&2
exit 1
