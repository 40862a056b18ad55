"""Rewrites the resources of unpacked AARs (written for aapt2) into the forms Debian's aapt v1
accepts; see shared notes on the build for each rule."""
import os, re, shutil, sys

base = sys.argv[1]
res_dirs = [os.path.join(base, d, 'res') for d in sorted(os.listdir(base))
            if os.path.isdir(os.path.join(base, d, 'res'))]

macros = {}
for res in res_dirs:
    for d in list(os.listdir(res)):
        m = re.search(r'-v(\d+)', d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    vals = os.path.join(res, 'values')
    if os.path.isdir(vals):
        for f in os.listdir(vals):
            text = open(os.path.join(vals, f), encoding='utf-8').read()
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[name] = value

def fix_values(text):
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"></id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    if 'name="ColorStateListItem"' in text:
        text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text

for res in res_dirs:
    for d in os.listdir(res):
        for f in os.listdir(os.path.join(res, d)):
            if not f.endswith('.xml'):
                continue
            path = os.path.join(res, d, f)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            if d.startswith('values'):
                new = fix_values(new)
            else:
                new = re.sub(r'"@id/', '"@+id/', new)
                new = new.replace('android:lStar=', 'app:lStar=') if 'xmlns:app=' in new else \
                    re.sub(r'\s*android:lStar="[^"]*"', '', new)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)
