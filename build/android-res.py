#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aar: their classes into target/classes, their
resources (rewritten for Debian's aapt) into one resource table with this app's own; writes R for
every package and the test config that tells Robolectric where the resources are."""
import glob, os, re, subprocess, zipfile

TARGET = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Framework attributes newer than the API 29 framework that aapt links against: taken out of the
# library styleables for aapt, and put back into the generated R with their real ids.
NEWER_ATTRS = {'lStar': 0x01010647}
stripped = {}  # styleable -> attribute names taken out


def rewrite(src, dst):
    macros = {}
    for p in glob.glob(src + '/values*/*.xml'):
        for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', open(p, encoding='utf-8').read(), re.S):
            macros[m.group(1)] = m.group(2).strip()

    def expand(s):
        for _ in range(5):
            s = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
        return s

    def dedupe(m):
        seen, out = set(), []
        for attr in re.split(r'(?=<attr )', m.group(0)):
            k = re.match(r'<attr name="([^"]+)"\s*/>', attr)
            if k and k.group(1) in seen:
                attr = attr[k.end():]
            elif k:
                seen.add(k.group(1))
            out.append(attr)
        return ''.join(out)

    for root, _, files in os.walk(src):
        v = re.search(r'-v(\d+)', os.path.basename(root))
        if v and int(v.group(1)) > 29:  # the framework aapt links against is API 29
            continue
        for f in files:
            p = os.path.join(root, f)
            q = os.path.join(dst, os.path.relpath(p, src))
            os.makedirs(os.path.dirname(q), exist_ok=True)
            data = open(p, 'rb').read()
            if f.endswith('.xml'):
                s = expand(data.decode('utf-8'))
                if '/values' in root:
                    s = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', s)
                    s = re.sub(r'<macro [^>]*>.*?</macro>', '', s, flags=re.S)
                    for m in re.finditer(r'<declare-styleable name="([^"]+)">(.*?)</declare-styleable>', s, re.S):
                        for a in NEWER_ATTRS:
                            if '<attr name="android:%s"' % a in m.group(2):
                                stripped.setdefault(m.group(1), set()).add(a)
                    s = re.sub(r'<attr name="android:(%s)"\s*/>' % '|'.join(NEWER_ATTRS), '', s)
                    s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
                    s = re.sub(r'<dimen name="([^"]+)">([\d.]+)(%?)</dimen>',  # unitless dimens: aapt wants floats
                               lambda m: '<item format="float" name="%s" type="dimen">%s</item>'
                               % (m.group(1), float(m.group(2)) / (100 if m.group(3) else 1)), s)
                    s = re.sub(r'<declare-styleable .*?</declare-styleable>', dedupe, s, flags=re.S)
                else:
                    s = s.replace('"@id/', '"@+id/')
                data = s.encode('utf-8')
            open(q, 'wb').write(data)


def put_back(java, styleable, attrs):
    m = re.search(r'int\[\] %s = \{(.*?)\};' % styleable, java, re.S)
    if not m:
        return java
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(1))]
    names = {}
    for c in re.finditer(r'int %s_(\w+) = (\d+);' % styleable, java):
        names[c.group(1)] = ids[int(c.group(2))]
    for a in attrs:
        names['android_' + a] = NEWER_ATTRS[a]
    order = sorted(set(names.values()))
    java = java[:m.start(1)] + ', '.join('0x%08x' % i for i in order) + java[m.end(1):]
    for n, i in names.items():
        const = 'int %s_%s = %d;' % (styleable, n, order.index(i))
        java, k = re.subn(r'int %s_%s = \d+;' % (styleable, n), const, java)
        if not k:
            java = java.replace('int[] %s = {' % styleable, 'int %s_%s = %d;\n        public static final int[] %s = {' % (styleable, n, order.index(i), styleable), 1)
    return java


def up_to_date():
    """True when the resource table is newer than every input (app resources, manifest, AARs, this script)."""
    apk = os.path.join(TARGET, 'resources.ap_')
    inputs = glob.glob('src/main/res/**', recursive=True) + glob.glob(os.path.join(TARGET, 'aar', '*.aar'))
    inputs += ['src/main/AndroidManifest.xml', __file__]
    return os.path.exists(apk) and os.path.getmtime(apk) > max(os.path.getmtime(p) for p in inputs)


def main():
    if up_to_date():
        return
    classes = os.path.join(TARGET, 'classes')
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = ['src/main/res'], ['com.lanbetor', 'com.calbedex.android_sdk']
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, 'aar-unpacked', name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
        if glob.glob(os.path.join(out, 'res', '*')):
            rewrite(os.path.join(out, 'res'), os.path.join(TARGET, 'aar-res', name))
            res_dirs.append(os.path.join(TARGET, 'aar-res', name))
            packages.append(re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read()).group(1))
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    apk = os.path.abspath(os.path.join(TARGET, 'resources.ap_'))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-I', FRAMEWORK, '-M', 'src/main/AndroidManifest.xml',
           '-J', gen, '-F', apk, '--extra-packages', ':'.join(sorted(set(packages + ['com.lanbetor'])))]
    for d in res_dirs:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True)
    for r in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        java = re.sub(r'/\*\*.*?\*/', '', open(r).read(), flags=re.S)
        for styleable, attrs in stripped.items():
            java = put_back(java, styleable, attrs)
        open(r, 'w').write(java)
    config = os.path.join(TARGET, 'classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\n' % (apk, os.path.abspath('src/main/AndroidManifest.xml')))


main()
