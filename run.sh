#!/bin/sh
# Starts one built app under Robolectric with the wallpaper-service stand-in:
#   sh run.sh illusionpics | sh run.sh abstracthzwallpapers
# It prints what the launcher screen shows and writes target/<app>-start.png.
[ -n "$1" ] || { echo "usage: sh run.sh illusionpics|abstracthzwallpapers"; exit 2; }
cd "$(dirname "$0")" && exec mvn -B -q test -Dtest=StartApp -Dapp="$1"
