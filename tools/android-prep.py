#!/usr/bin/env python3
"""Android build steps Maven has no plugin for. Run by exec-maven-plugin in process-sources.

usage: android-prep.py BASEDIR BUILD_DIR ANDROID_JAR AAPT2

Inputs (copied by maven-dependency-plugin:copy-dependencies; it cannot unpack an .aar itself):
  BUILD_DIR/aar-files/main/*.aar  main (compile/runtime) AARs
  BUILD_DIR/aar-files/test/*.aar  test-only AARs
  each is unzipped (classes.jar, libs/*.jar, res/, assets/, AndroidManifest.xml) to BUILD_DIR/aar/<name>/ or BUILD_DIR/aar-test/<name>/
  BASEDIR/src/main/AndroidManifest.xml, BASEDIR/src/main/res (optional)
Does:
  1. puts every AAR's classes.jar (and libs/*.jar) into BUILD_DIR/classes (main) or BUILD_DIR/test-classes (test),
     renaming META-INF/*.kotlin_module so that two AARs can't overwrite each other's;
  2. merges the app manifest with the <application> children and permissions of every AAR manifest
     -> BUILD_DIR/android/AndroidManifest.xml;
  3. aapt2 compile + link of all res/ dirs -> BUILD_DIR/android/resources.ap_ and R.java for the app
     package and every AAR package (same ids), compiled by javac into BUILD_DIR/classes;
  4. merges every AAR's assets/ and BASEDIR/src/main/assets -> BUILD_DIR/android/assets, linked into
     the resource APK too (Robolectric reads the assets from there);
  5. writes BUILD_DIR/test-classes/com/android/tools/test_config.properties so Robolectric uses
     that manifest and resource APK (the same file AGP writes for unit tests).
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
TOOLS = 'http://schemas.android.com/tools'
ET.register_namespace('android', A[1:-1])


def log(msg):
    print('[android-prep] ' + msg, flush=True)


def unzip_aars(src, dest):
    shutil.rmtree(dest, ignore_errors=True)
    if not os.path.isdir(src):
        return
    for f in sorted(os.listdir(src)):
        if not f.endswith('.aar'):
            continue
        out = os.path.join(dest, f[:-4])
        with zipfile.ZipFile(os.path.join(src, f)) as z:
            for n in z.namelist():
                if n == 'classes.jar' or n == 'AndroidManifest.xml' or n == 'R.txt' or n.startswith('res/') or n.startswith('libs/') or n.startswith('assets/'):
                    z.extract(n, out)


def unpack_classes(aar_root, dest):
    if not os.path.isdir(aar_root):
        return 0
    os.makedirs(dest, exist_ok=True)
    seen = {}
    dup = []
    n = 0
    for lib in sorted(os.listdir(aar_root)):
        d = os.path.join(aar_root, lib)
        jars = [os.path.join(d, 'classes.jar')] if os.path.exists(os.path.join(d, 'classes.jar')) else []
        if os.path.isdir(os.path.join(d, 'libs')):
            jars += [os.path.join(d, 'libs', j) for j in sorted(os.listdir(os.path.join(d, 'libs'))) if j.endswith('.jar')]
        for jar in jars:
            with zipfile.ZipFile(jar) as z:
                for info in z.infolist():
                    name = info.filename
                    if info.is_dir():
                        continue
                    up = name.upper()
                    if up.startswith('META-INF/') and (up.endswith('.MF') or up.endswith('.SF') or up.endswith('.RSA') or up.endswith('.DSA')):
                        continue
                    if name.endswith('.kotlin_module'):
                        name = 'META-INF/' + lib + '__' + os.path.basename(name)
                    if name.endswith('.class') and name in seen and seen[name] != lib:
                        dup.append(f'{name} ({seen[name]}, {lib})')
                        continue
                    seen.setdefault(name, lib)
                    out = os.path.join(dest, name)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    with z.open(info) as src, open(out, 'wb') as dst:
                        shutil.copyfileobj(src, dst)
            n += 1
    if dup:
        log(f'note: {len(dup)} classes are in two AARs; kept the first, e.g. {dup[0]}')
    return n


def lib_dirs(build):
    out = []
    for root in ('aar', 'aar-test'):
        r = os.path.join(build, root)
        if os.path.isdir(r):
            out += [os.path.join(r, x) for x in sorted(os.listdir(r))]
    return out


def strip_tools(el):
    for e in el.iter():
        for k in list(e.attrib):
            if k.startswith('{' + TOOLS + '}'):
                del e.attrib[k]


def merge_manifest(app_manifest, libs, out_path):
    ET.register_namespace('tools', TOOLS)
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    pkg = root.get('package')
    app = root.find('application')
    if app is None:
        app = ET.SubElement(root, 'application')
    strip_tools(root)
    have_app = {(c.tag, c.get(A + 'name')): c for c in app}
    have_top = {(c.tag, c.get(A + 'name')) for c in root if c.tag != 'application'}
    for lib in libs:
        mf = os.path.join(lib, 'AndroidManifest.xml')
        if not os.path.exists(mf):
            continue
        text = open(mf, encoding='utf-8').read().replace('${applicationId}', pkg)
        lroot = ET.fromstring(text)
        strip_tools(lroot)
        for c in lroot:
            # (<queries> is left out: Debian's aapt2 predates it)
            if c.tag in ('permission', 'uses-permission', 'uses-feature'):
                key = (c.tag, c.get(A + 'name'))
                if key not in have_top:
                    root.insert(0, c)
                    have_top.add(key)
        lapp = lroot.find('application')
        if lapp is None:
            continue
        for c in lapp:
            key = (c.tag, c.get(A + 'name'))
            if key in have_app:
                # same component in two manifests (e.g. androidx.startup's provider): merge children
                have = {(x.tag, x.get(A + 'name')) for x in have_app[key]}
                for x in c:
                    if (x.tag, x.get(A + 'name')) not in have:
                        have_app[key].append(x)
            else:
                app.append(c)
                have_app[key] = c
    os.makedirs(os.path.dirname(out_path), exist_ok=True)
    tree.write(out_path, encoding='utf-8', xml_declaration=True)
    return pkg


def lib_package(lib):
    mf = os.path.join(lib, 'AndroidManifest.xml')
    if not os.path.exists(mf):
        return None
    m = re.search(r'\bpackage="([^"]+)"', open(mf, encoding='utf-8').read())
    return m.group(1) if m else None


def run(cmd):
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.stderr.write(' '.join(cmd[:6]) + ' ...\n' + p.stdout + p.stderr)
        sys.exit(p.returncode)
    return p


def main():
    basedir, build, android_jar, aapt2 = sys.argv[1:5]
    app_manifest = os.path.join(basedir, 'src/main/AndroidManifest.xml')
    classes = os.path.join(build, 'classes')
    test_classes = os.path.join(build, 'test-classes')
    unzip_aars(os.path.join(build, 'aar-files', 'main'), os.path.join(build, 'aar'))
    unzip_aars(os.path.join(build, 'aar-files', 'test'), os.path.join(build, 'aar-test'))
    n1 = unpack_classes(os.path.join(build, 'aar'), classes)
    n2 = unpack_classes(os.path.join(build, 'aar-test'), test_classes)
    log(f'unpacked {n1} main and {n2} test AAR jars')

    libs = lib_dirs(build)
    work = os.path.join(build, 'android')
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    manifest = os.path.join(work, 'AndroidManifest.xml')
    pkg = merge_manifest(app_manifest, libs, manifest)

    # resources: every AAR's res/ first (lowest priority), the app's own last
    flats = []
    res_dirs = [(os.path.basename(l), os.path.join(l, 'res')) for l in libs]
    res_dirs.append(('app', os.path.join(basedir, 'src/main/res')))
    for name, res in res_dirs:
        if os.path.isdir(res) and any(os.scandir(res)):
            z = os.path.join(work, 'compiled', name + '.zip')
            os.makedirs(os.path.dirname(z), exist_ok=True)
            run([aapt2, 'compile', '--dir', res, '-o', z])
            flats.append(z)
    extra = sorted({p for p in (lib_package(l) for l in libs) if p and p != pkg})
    gen = os.path.join(build, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(work, 'resources.ap_')
    assets = os.path.join(work, 'assets')
    for d in [os.path.join(l, 'assets') for l in libs] + [os.path.join(basedir, 'src/main/assets')]:
        if os.path.isdir(d):
            shutil.copytree(d, assets, dirs_exist_ok=True)
    cmd = [aapt2, 'link', '-I', android_jar, '--manifest', manifest, '-o', apk, '--java', gen,
           '--auto-add-overlay', '--no-version-vectors', '--custom-package', pkg]
    if extra:
        cmd += ['--extra-packages', ':'.join(extra)]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    for f in flats:
        cmd += ['-R', f]
    run(cmd)
    rjava = [os.path.join(dp, f) for dp, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', classes] + rjava)
    log(f'aapt2 linked {len(flats)} res dirs; R classes for {len(rjava)} packages; {apk}')

    props_dir = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(props_dir, exist_ok=True)
    with open(os.path.join(props_dir, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\n')
        f.write(f'android_resource_apk={apk}\n')
        f.write(f'android_merged_assets={assets}\n')
        f.write(f'android_custom_package={pkg}\n')


if __name__ == '__main__':
    main()
