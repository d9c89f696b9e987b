#!/usr/bin/env python3
"""Android part of the Maven build, run in generate-sources (see pom.xml and README).

1. Copies the app's sources (src/main/java and stubs/) to target/app-src, less the files the pom leaves out.
2. Explodes the AAR dependencies: their classes go to target/classes (test AARs to target/test-classes), their
   res/ folders are copied with the textual fixes Debian's aapt v1 needs.
3. Pins the committed R.java ids with a generated values/public.xml, links the resources with aapt into
   target/resources.ap_, keeps aapt's R classes of the libraries and checks that the app's ids match R.java.
4. Builds the stand-in template APK asset (target/assets) and writes Robolectric's test_config.properties.
Usage: android_build.py "<excluded paths, whitespace separated>"
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.getcwd()
T = os.path.join(BASE, 'target')
FRAMEWORK_API = 33  # android-all 13's resources.arsc, see pom.xml
APP_PACKAGE = 'top.evvivan.toapp'
R_JAVA = os.path.join(BASE, 'src/main/java/top/evvivan/toapp/R.java')


def copy_sources(excluded):
    out = os.path.join(T, 'app-src')
    shutil.rmtree(out, ignore_errors=True)
    for root in ('src/main/java', 'stubs'):
        top = os.path.join(BASE, root)
        for d, _, files in os.walk(top):
            for f in files:
                rel = os.path.relpath(os.path.join(d, f), BASE)
                if rel in excluded:
                    continue
                dst = os.path.join(out, os.path.relpath(os.path.join(d, f), top))
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                shutil.copy2(os.path.join(d, f), dst)


def unzip_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if n.endswith('/') or n == 'META-INF/MANIFEST.MF':
                continue
            p = os.path.join(dest, n)
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, 'wb') as f:
                f.write(z.read(n))


def fix_values(text):
    text = re.sub(r'<id\s+name=', '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*>\s*</id>', r'\1/>', text)
    text = re.sub(r'<macro\s+name="[^"]*">[^<]*</macro>', '', text)
    text = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)

    def styleable(m):
        seen, lines = set(), []
        for line in m.group(0).split('\n'):
            a = re.search(r'<attr\b[^>]*\bname="(android:[^"]+)"', line)
            if a:
                if a.group(1) in seen:
                    continue
                seen.add(a.group(1))
                line = re.sub(r'\s+format="[^"]*"', '', line)
            lines.append(line)
        return '\n'.join(lines)
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    return text


def copy_lib_res(src, dst):
    macros = {}
    for d, _, files in os.walk(src):
        for f in files:
            if f.endswith('.xml'):
                t = open(os.path.join(d, f), encoding='utf-8').read()
                for m in re.finditer(r'<macro\s+name="([^"]+)">([^<]*)</macro>', t):
                    macros[m.group(1)] = m.group(2).strip()
    for folder in sorted(os.listdir(src)):
        v = re.search(r'-v(\d+)(?:$|-)', folder)
        if v and int(v.group(1)) > FRAMEWORK_API:
            continue
        for d, _, files in os.walk(os.path.join(src, folder)):
            for f in files:
                s = os.path.join(d, f)
                o = os.path.join(dst, os.path.relpath(s, src))
                os.makedirs(os.path.dirname(o), exist_ok=True)
                if not f.endswith('.xml'):
                    shutil.copy2(s, o)
                    continue
                t = open(s, encoding='utf-8').read()
                for _ in range(3):
                    t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
                if folder.startswith('values'):
                    t = fix_values(t)
                else:
                    t = t.replace('"@id/', '"@+id/')
                open(o, 'w', encoding='utf-8').write(t)


def explode_aars():
    packages, res_dirs = [], []
    for kind, dest in (('aars', os.path.join(T, 'classes')), ('test-aars', os.path.join(T, 'test-classes'))):
        folder = os.path.join(T, kind)
        if not os.path.isdir(folder):
            continue
        for aar in sorted(os.listdir(folder)):
            if not aar.endswith('.aar'):
                continue
            name = aar[:-4]
            with zipfile.ZipFile(os.path.join(folder, aar)) as z:
                names = z.namelist()
                for n in names:
                    if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                        unzip_jar(z.read(n), dest)
                if kind != 'aars':
                    continue
                pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
                has_res = any(n.startswith('res/') and not n.endswith('/') for n in names)
                if not has_res:
                    continue
                packages.append(pkg)
                raw = os.path.join(T, 'aar-raw', name)
                fixed = os.path.join(T, 'aar-res', name)
                if not os.path.isdir(fixed):
                    shutil.rmtree(raw, ignore_errors=True)
                    for n in names:
                        if n.startswith('res/') and not n.endswith('/'):
                            z.extract(n, raw)
                    copy_lib_res(os.path.join(raw, 'res'), fixed)
                res_dirs.append(fixed)
    return packages, res_dirs


def committed_ids():
    """(type, name) -> id of the committed R.java; anim and attr trade type bytes (aapt v1: attr must be 0x01)."""
    ids, kind = {}, None
    for line in open(R_JAVA, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'public static int (\w+) = (0x[0-9a-f]+);', line)
        if m and kind != 'styleable':
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def app_res(ids):
    """Copies src/main/res to target/app-res with a public.xml pinning every committed id that is defined."""
    src, out = os.path.join(BASE, 'src/main/res'), os.path.join(T, 'app-res')
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(src, out)
    defined = set()
    for d, _, files in os.walk(out):
        folder = os.path.basename(d).split('-')[0]
        for f in files:
            text = open(os.path.join(d, f), encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
            if folder == 'values':
                for m in re.finditer(r'<(\w[\w-]*)\s[^>]*?name="([^"]+)"', text):
                    tag, name = m.group(1), m.group(2)
                    if tag == 'item':
                        t = re.search(r'type="(\w+)"', m.group(0))
                        tag = t.group(1) if t else tag
                    tag = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(tag, tag)
                    defined.add((tag, name.replace('.', '_')))
            else:
                defined.add((folder, f.split('.')[0]))
            defined.update(('id', i) for i in re.findall(r'@\+id/(\w+)', text))
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    missing = [f'{kind}/{name}' for kind, name in ids if (kind, name) not in defined]
    if missing:
        print(f'android_build: {len(missing)} R.java entries not defined in src/main/res, e.g. {missing[:5]}', file=sys.stderr)
    for (kind, name), value in sorted(ids.items(), key=lambda x: x[1]):
        if (kind, name) not in defined:
            continue
        res_name = name if kind != 'style' else name.replace('_', '.')
        lines.append(f'  <public type="{kind}" name="{res_name}" id="0x{value:08x}" />')
    lines.append('</resources>')
    open(os.path.join(out, 'values', 'public.xml'), 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
    # aapt v1 only sees ids declared in values/ when it applies public.xml, not the @+id of layouts
    pinned_ids = sorted(name for kind, name in ids if kind == 'id' and (kind, name) in defined)
    with open(os.path.join(out, 'values', 'public_ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.writelines(f'  <item type="id" name="{name}" />\n' for name in pinned_ids)
        f.write('</resources>\n')
    return out, defined


def framework_apk():
    apk = os.path.join(T, 'framework.apk')
    if not os.path.exists(apk):
        with zipfile.ZipFile(apk, 'w') as z:
            for n in ('resources.arsc', 'AndroidManifest.xml'):
                z.write(os.path.join(T, 'framework', n), n)
    return apk


def link(res, packages, lib_dirs, framework):
    gen = os.path.join(T, 'r-gen')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', os.path.join(BASE, 'src/main/AndroidManifest.xml'), '-I', framework, '-S', res]
    for d in lib_dirs:
        cmd += ['-S', d]
    cmd += ['--extra-packages', ':'.join(sorted(set(packages))), '-J', gen, '-F', os.path.join(T, 'resources.ap_'),
            '-A', os.path.join(T, 'assets')]
    subprocess.run(cmd, check=True)
    app_r = os.path.join(gen, *APP_PACKAGE.split('.'), 'R.java')
    linked = {}
    kind = None
    for line in open(app_r, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'public static int (\w+)=(0x[0-9a-f]+);', line)
        if m:
            linked[(kind, m.group(1))] = int(m.group(2), 16)
    os.remove(app_r)
    out = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(gen, out)
    return linked


def assets(framework):
    """target/assets: src/main/assets plus the stand-in template.apk built with aapt from src/template."""
    out = os.path.join(T, 'assets')
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(os.path.join(BASE, 'src/main/assets'), out)
    template = os.path.join(BASE, 'src/template')
    subprocess.run(['aapt', 'package', '-f', '-M', os.path.join(template, 'AndroidManifest.xml'),
                    '-S', os.path.join(template, 'res'), '-I', framework,
                    '-F', os.path.join(out, 'template.apk')], check=True)


def test_config():
    d = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write(f"android_merged_manifest={os.path.join(BASE, 'src/main/AndroidManifest.xml')}\n")
        f.write(f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n")
        f.write(f"android_merged_assets={os.path.join(T, 'assets')}\n")
        f.write(f'android_custom_package={APP_PACKAGE}\n')


def main():
    excluded = set(' '.join(sys.argv[1:]).split())
    copy_sources(excluded)
    packages, lib_dirs = explode_aars()
    ids = committed_ids()
    res, defined = app_res(ids)
    assets(framework_apk())
    linked = link(res, packages, lib_dirs, framework_apk())
    wrong = [f'R.{k}.{n}: R.java 0x{v:08x}, linked 0x{linked[(k, n)]:08x}'
             for (k, n), v in ids.items() if (k, n) in defined and linked[(k, n)] != v]
    if wrong:
        sys.exit('android_build: ids differ from R.java:\n' + '\n'.join(wrong))
    test_config()


if __name__ == '__main__':
    main()
