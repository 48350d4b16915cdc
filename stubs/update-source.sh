#!/usr/bin/env bash
# Stand-in for the game's update source (the website the launcher updates from).
# Writes <folder>/manifest.txt from the files under <folder>/files, one
# "<sha256> <size> <path>" a line, then serves <folder> over HTTP on
# 127.0.0.1:<port> with python3's http.server. Run it again after changing files/.
# Usage: stubs/update-source.sh <folder> <port>
set -e
dir=$1 port=$2
if [ ! -d "$dir/files" ] || [ -z "$port" ]; then
	echo "usage: $0 <folder holding files/> <port>" >&2
	exit 2
fi
(cd "$dir/files" && find . -type f -print0 | sort -z | while IFS= read -r -d '' f; do
	f=${f#./}
	echo "$(sha256sum < "$f" | cut -d ' ' -f 1) $(stat -c %s "$f") $f"
done) > "$dir/manifest.txt"
echo "Wrote $dir/manifest.txt; serving $dir on http://127.0.0.1:$port/"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$dir"
