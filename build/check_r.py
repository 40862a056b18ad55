"""Moves aapt's library R classes (comments stripped) to the generated sources, and fails when aapt
gave a resource of the app another id than the committed R.java gives that name."""
import os, re, sys

src, out, committed = sys.argv[1:4]
field = re.compile(r'public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);')
klass = re.compile(r'public static final class (\w+)')

def ids(text):
    found, kind = {}, None
    for line in text.splitlines():
        k = klass.search(line)
        if k:
            kind = k.group(1)
            continue
        f = field.search(line)
        if f and kind:
            found[(kind, f.group(1))] = int(f.group(2), 16)
    return found

app_r = os.path.join(src, 'com', 'example', 'dstapp', 'R.java')
mine = ids(open(committed, encoding='utf-8').read())
made = ids(open(app_r, encoding='utf-8').read())
bad = [f'{k}/{n}: aapt 0x{made[(k, n)]:08x}, R.java 0x{v:08x}'
       for (k, n), v in mine.items() if (k, n) in made and made[(k, n)] != v]
if bad:
    sys.exit('resource ids differ from R.java (see res/values/public.xml):\n  ' + '\n  '.join(bad))

for root, _, files in os.walk(src):
    for name in files:
        path = os.path.join(root, name)
        if path == app_r:
            continue
        text = open(path, encoding='utf-8').read()
        text = re.sub(r'/\*.*?\*/', '', text, flags=re.S)
        dest = os.path.join(out, os.path.relpath(path, src))
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        open(dest, 'w', encoding='utf-8').write(text)
