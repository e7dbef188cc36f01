#!/usr/bin/env python3
"""Builds src/main/assets/pinyin.db (read by pinyin/SqliteLexicon.kt) from Debian's
rime-data-luna-pinyin word table, converted to simplified characters with Debian's opencc.

    apt-get install -y rime-data-luna-pinyin opencc
    python3 tools/build_pinyin_db.py

Tables (every f is an INTEGER, higher = more common):
  d(k, w, f)  k = toneless pinyin run together (u-umlaut as v), e.g. nihao -> 你好
  i(k, w, f)  k = first letter of each syllable of a multi-character word, e.g. zg -> 中国
  a(p, w, f)  p = a word, w = what follows it inside a longer word (中 -> 国, 中国 -> 人民)
No bgp table: SqliteLexicon then uses BigramPmi.EMPTY.
f = luna weight / 5, so the most common entry (的) stays under 1e6 and one learned pick
(AdaptiveLexicon gives at least 7.8e5) lifts a word over nearly every built-in one.
"""
import os, re, sqlite3, subprocess, sys, tempfile
from collections import defaultdict

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TABLE = "/usr/share/rime-data/build/luna_pinyin.table.txt"
SYLLABLES_KT = os.path.join(ROOT, "src/main/java/com/ixdafen/kaikou/pinyin/PinyinSyllables.kt")
OUT = os.path.join(ROOT, "src/main/assets/pinyin.db")
CHARS = 6000   # most common (reading, character) pairs
WORDS = 9000   # most common multi-character words (2-4 characters)
ASSOC_PER_WORD = 5
SCALE = 5.0

def han(w):
    return all('\u4e00' <= c <= '\u9fff' for c in w)

def main():
    # The engine's syllable set, so every key the db holds splits into whole syllables.
    syl = set()
    for _, s in re.findall(r'"(\w*)" to "([a-z ]+)"', open(SYLLABLES_KT, encoding="utf-8").read()):
        syl.update(s.split())
    rows = []
    for line in open(TABLE, encoding="utf-8"):
        p = line.rstrip("\n").split("\t")
        if line.startswith("#") or len(p) != 3:
            continue
        w, py, wt = p[0], p[1].split(), float(p[2])
        if 1 <= len(w) <= 4 and len(py) == len(w) and han(w) and all(s in syl for s in py) and wt / SCALE >= 1:
            rows.append((w, py, wt))
    # Traditional -> simplified, one word per line through the opencc tool.
    words = sorted({w for w, _, _ in rows})
    with tempfile.TemporaryDirectory() as tmp:
        src, dst = os.path.join(tmp, "t.txt"), os.path.join(tmp, "s.txt")
        open(src, "w", encoding="utf-8").write("\n".join(words) + "\n")
        subprocess.run(["opencc", "-c", "t2s.json", "-i", src, "-o", dst], check=True)
        simp = dict(zip(words, open(dst, encoding="utf-8").read().split("\n")))
    # Variants that become one simplified word under one reading add up (發/髮 -> 发).
    freq = defaultdict(float)
    for w, py, wt in rows:
        s = simp[w]
        if len(s) == len(w) and han(s):
            freq[(" ".join(py), s)] += wt
    chars = sorted(((k, w, f) for (k, w), f in freq.items() if len(w) == 1), key=lambda r: -r[2])[:CHARS]
    multi = sorted(((k, w, f) for (k, w), f in freq.items() if len(w) > 1), key=lambda r: -r[2])[:WORDS]
    d = [(k.replace(" ", ""), w, int(f / SCALE)) for k, w, f in chars + multi]
    i = [("".join(s[0] for s in k.split()), w, int(f / SCALE)) for k, w, f in multi]
    vocab = {w for _, w, _ in d}
    assoc = defaultdict(dict)
    for _, w, f in d:
        for cut in range(1, len(w)):
            left, right = w[:cut], w[cut:]
            if left in vocab and right in vocab:
                assoc[left][right] = max(assoc[left].get(right, 0), f)
    a = [(p, w, f) for p, m in assoc.items()
         for w, f in sorted(m.items(), key=lambda x: -x[1])[:ASSOC_PER_WORD]]

    if os.path.exists(OUT):
        os.remove(OUT)
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    db = sqlite3.connect(OUT)
    db.execute("PRAGMA journal_mode=DELETE")
    db.executescript("""
        CREATE TABLE d(k TEXT NOT NULL, w TEXT NOT NULL, f INTEGER NOT NULL);
        CREATE TABLE i(k TEXT NOT NULL, w TEXT NOT NULL, f INTEGER NOT NULL);
        CREATE TABLE a(p TEXT NOT NULL, w TEXT NOT NULL, f INTEGER NOT NULL);
    """)
    db.executemany("INSERT INTO d VALUES(?,?,?)", sorted(d))
    db.executemany("INSERT INTO i VALUES(?,?,?)", sorted(i))
    db.executemany("INSERT INTO a VALUES(?,?,?)", sorted(a))
    db.executescript("""
        CREATE INDEX d_k ON d(k); CREATE INDEX d_w ON d(w);
        CREATE INDEX i_k ON i(k); CREATE INDEX a_p ON a(p);
    """)
    db.commit()
    db.execute("VACUUM")
    db.close()
    print(f"{OUT}: d={len(d)} i={len(i)} a={len(a)} bytes={os.path.getsize(OUT)}", file=sys.stderr)

if __name__ == "__main__":
    main()
