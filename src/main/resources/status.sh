#!/bin/sh
# The admin app's status script: prints this server's state as one JSON line (run as `sh -s [full]`, or as the read-only key's forced command).
case " $* $SSH_ORIGINAL_COMMAND " in *" full "*) full=1 ;; *) full= ;; esac
str() { printf '%s' "$1" | tr -d '\000-\037' | sed 's/[\\"]/\\&/g'; }
c1=$(head -n 1 /proc/stat); sleep 1; c2=$(head -n 1 /proc/stat)
cpu=$(echo "$c1 $c2" | awk '{ n = NF / 2; for (i = 2; i <= n; i++) { d[i] = $(i + n) - $i; t += d[i] } if (t < 1) t = 1
  printf "\"busy\":%d,\"iowait\":%d,\"steal\":%d", (d[2] + d[3] + d[4] + d[7] + d[8]) * 100 / t, d[6] * 100 / t, d[9] * 100 / t }')
top=$(ps -eo pid=,pcpu=,user=,args= --sort=-pcpu | head -n 3 | awk '{ pid = $1; pct = $2; user = $3; cmd = ""
  sub(/^ *[^ ]+ +[^ ]+ +[^ ]+ */, ""); f = "/proc/" pid "/comm"; if ((getline cmd < f) <= 0) cmd = $1; close(f); $0 = substr($0, 1, 200)
  gsub(/[\\"]/, "\\\\&"); gsub(/[[:cntrl:]]/, " "); gsub(/[\\"]/, "\\\\&", cmd); gsub(/[\\"]/, "\\\\&", user)
  printf "%s{\"cmd\":\"%s\",\"args\":\"%s\",\"user\":\"%s\",\"pct\":%d}", sep, cmd, $0, user, pct + 0.5; sep = "," }')
mem=$(awk '/^MemTotal:/ { t = $2 } /^MemAvailable:/ { a = $2 } /^SwapTotal:/ { st = $2 } /^SwapFree:/ { sf = $2 }
  END { printf "\"total\":%s,\"avail\":%s,\"swapTotal\":%s,\"swapFree\":%s", t + 0, a + 0, st + 0, sf + 0 }' /proc/meminfo)
disks=$(df -P -k | awk 'NR > 1 && !seen[$1]++ && ($6 == "/" || ($1 ~ /^\/dev\// && $1 !~ /^\/dev\/loop/)) {
  printf "%s{\"m\":\"%s\",\"pct\":%d,\"size\":%s,\"used\":%s}", sep, $6, $5, $2, $3; sep = "," }')
reboot=false; [ -f /var/run/reboot-required ] && reboot=true
why=$(tr '\n' ' ' 2>/dev/null < /var/run/reboot-required.pkgs)
updates=; docker=
[ -n "$full" ] && command -v apt-get >/dev/null 2>&1 &&
  updates="\"updates\":$(apt-get -s upgrade </dev/null 2>/dev/null | grep -c '^Inst '),"
if command -v docker >/dev/null 2>&1 && d=$(docker ps -a --format '{{.State}} {{.Status}}' </dev/null 2>/dev/null); then
  docker=$(printf '%s\n' "$d" | awk '/^running/ { r++ } /\(unhealthy\)/ { u++ } /^exited/ { e++ }
    END { printf "\"docker\":{\"running\":%d,\"unhealthy\":%d,\"exited\":%d},", r, u, e }')
fi
os=$(sed -n 's/^PRETTY_NAME=//p' /etc/os-release 2>/dev/null | tr -d '"')
printf '{"v":1,"host":"%s","up":%s,"load":[%s],"cpus":%s,"mem":{%s},"disks":[%s],"reboot":%s,"rebootWhy":"%s",%s%s"cpu":{%s,"top":[%s]},"net":{"os":"%s"}}\n' \
  "$(str "$(uname -n)")" "$(cut -d. -f1 /proc/uptime)" "$(cut -d' ' -f1-3 /proc/loadavg | tr ' ' ,)" "$(nproc)" \
  "$mem" "$disks" "$reboot" "$(str "$why")" "$updates" "$docker" "$cpu" "$top" "$(str "$os")"
