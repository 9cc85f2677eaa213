#!/bin/sh
# Resource step of the build (pom.xml runs it before compiling): Debian's aapt packs each built
# app's manifest and res/ into target/apks/<app>.ap_, and the build stops when the ids that aapt
# assigns differ from the committed R.java, which is the one compiled. aapt's own R is not compiled.
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Prints each "int" resource of an R.java as type.name=0x........, sorted.
ids() {
	awk 'function num(v,  i, n) {
			if (v !~ /^0x/) return v + 0
			v = tolower(substr(v, 3)); n = 0
			for (i = 1; i <= length(v); i++) n = n * 16 + index("0123456789abcdef", substr(v, i, 1)) - 1
			return n
		}
		/ class [A-Za-z_]+/ { sub(/.* class /, ""); sub(/[^A-Za-z_].*/, ""); type = $0; next }
		/ int [A-Za-z_0-9]+ *= *[0-9a-fA-Fx]+;/ {
			sub(/.* int /, ""); split($0, kv, /[ =;]+/); printf "%s.%s=0x%08x\n", type, kv[1], num(kv[2])
		}' "$1" | sort
}
status=0
for app in illusionpics abstracthzwallpapers; do
	dir=src/main/apps/$app
	rm -rf target/aapt-r/$app
	mkdir -p target/aapt-r/$app target/apks
	aapt package -f -m -M $dir/AndroidManifest.xml -S $dir/res -I $FRAMEWORK \
		-J target/aapt-r/$app -F target/apks/$app.ap_ || exit 1
	ids target/aapt-r/$app/com/dalvonix/$app/R.java > target/aapt-r/$app.aapt
	ids src/main/java/com/dalvonix/$app/R.java > target/aapt-r/$app.committed
	if ! cmp -s target/aapt-r/$app.committed target/aapt-r/$app.aapt; then
		echo "ERROR: $app: the resource ids that aapt assigns differ from src/main/java/com/dalvonix/$app/R.java"
		comm -23 target/aapt-r/$app.committed target/aapt-r/$app.aapt | sed 's/^/  R.java has:  /'
		comm -13 target/aapt-r/$app.committed target/aapt-r/$app.aapt | sed 's/^/  aapt gives:  /'
		status=1
	fi
done
exit $status
