#!/usr/bin/env python3
"""Builds the keyboard's emoji assets from Debian's Unicode data.

  apt-get download unicode-data unicode-cldr-core   (then dpkg-deb -x each into ROOT)
  python3 tools/build_emoji.py ROOT src/main/assets

emoji_groups.txt: one panel section a line, "名称<TAB>e1 e2 …" (emoji-test.txt groups,
fully-qualified, up to Emoji 13.1, no skin-tone variants).
emoji_words.json: {"keyword": ["e1", …]} from the CLDR annotations (Chinese keywords of 1-2
characters, English words of the short names), single-character emoji, at most 3 a word; read by
EmojiSuggest (candidate strip) and the emoji search bar.
"""
import json, re, sys, xml.etree.ElementTree as ET

root, out = sys.argv[1], sys.argv[2]
NAMES = {"Smileys & Emotion": "笑脸", "People & Body": "人物", "Animals & Nature": "动物",
         "Food & Drink": "食物", "Travel & Places": "旅行", "Activities": "活动",
         "Objects": "物品", "Symbols": "符号", "Flags": "旗帜"}
PER_WORD = 3

groups, order, group = {}, {}, None
for line in open(f"{root}/usr/share/unicode/emoji/emoji-test.txt", encoding="utf-8"):
    m = re.match(r"# group: (.+)", line)
    if m:
        group = NAMES.get(m.group(1).strip()); continue
    m = re.match(r"([0-9A-F ]+); fully-qualified +# \S+ E(\d+\.\d+)", line)
    if not m or group is None or float(m.group(2)) > 13.1:
        continue
    cps = [int(x, 16) for x in m.group(1).split()]
    if any(0x1F3FB <= c <= 0x1F3FF for c in cps):
        continue
    e = "".join(map(chr, cps))
    order[e] = len(order)
    groups.setdefault(group, []).append(e)

with open(f"{out}/emoji_groups.txt", "w", encoding="utf-8") as f:
    for g in NAMES.values():
        if g in groups:
            f.write(g + "\t" + " ".join(groups[g]) + "\n")

words = {}
for lang in ("zh", "en"):
    t = ET.parse(f"{root}/usr/share/unicode/cldr/common/annotations/{lang}.xml")
    names = {w for a in t.iter("annotation") if a.get("type") == "tts" for w in a.text.lower().split()}
    for a in t.iter("annotation"):
        e = a.get("cp")
        if a.get("type") == "tts" or len(e) != 1 or e not in order and e + "\ufe0f" not in order:
            continue
        e = e if e in order else e + "\ufe0f"
        for w in (a.text or "").split("|"):
            w = w.strip().lower()
            if not (re.fullmatch(r"[\u4e00-\u9fff]{1,2}", w) or re.fullmatch(r"[a-z]{3,}", w) and w in names):
                continue
            words.setdefault(w, [])
            if e not in words[w]:
                words[w].append(e)
for w in words:
    words[w] = sorted(words[w], key=order.get)[:PER_WORD]
with open(f"{out}/emoji_words.json", "w", encoding="utf-8") as f:
    json.dump(dict(sorted(words.items())), f, ensure_ascii=False, separators=(",", ":"))
