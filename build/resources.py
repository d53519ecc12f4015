#!/usr/bin/env python3
"""The Android resource step of the Maven build (run by exec-maven-plugin at generate-sources).

- Takes classes.jar (and libs/*.jar) out of each AAR in target/aar into one jar,
  target/aar-classes.jar, for the compile and test class paths.
- Compiles each AAR's res/ with Debian's aapt2, after three edits that its older aapt2 needs
  (macros inlined, -v30+ folders dropped, android:lStar removed), and the app's src/main/res.
- Links them with src/main/AndroidManifest.xml and src/main/assets into target/app.apk against
  Debian's framework-res.apk, giving the app's resources the ids of the given R.java
  (--stable-ids), and writes the libraries' R classes to target/generated-sources/r.
- Fails if an id that aapt2 gave differs from R.java; the given R.java stays the app's R.
- Writes Robolectric's test_config.properties, which points it at target/app.apk.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.getcwd()
TARGET = os.path.join(ROOT, 'target')
AAR_DIR = os.path.join(TARGET, 'aar')
WORK = os.path.join(TARGET, 'aapt')
APK = os.path.join(TARGET, 'app.apk')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
MAIN = os.path.join(ROOT, 'src', 'main')
R_JAVA = os.path.join(MAIN, 'java', 'com', 'lanvomex', 'rycldw', 'R.java')
PACKAGE = 'com.lanvomex.rycldw'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit('failed: %s\n%s%s' % (' '.join(cmd[:3]), result.stdout, result.stderr))


def newest(paths):
    stamps = [0.0]
    for path in paths:
        if os.path.isfile(path):
            stamps.append(os.path.getmtime(path))
        for base, _, names in os.walk(path):
            stamps += [os.path.getmtime(os.path.join(base, n)) for n in names]
    return max(stamps)


def merge_classes(aars, out):
    seen = set()
    services = {}
    with zipfile.ZipFile(out + '.tmp', 'w', zipfile.ZIP_DEFLATED) as merged:
        for aar in aars:
            with zipfile.ZipFile(aar) as z:
                jars = [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n)]
                for jar in jars:
                    with zipfile.ZipFile(z.open(jar)) as inner:
                        for name in inner.namelist():
                            if name.endswith('/') or name == 'META-INF/MANIFEST.MF':
                                continue
                            if name.startswith('META-INF/services/'):
                                services.setdefault(name, []).append(inner.read(name))
                            elif name not in seen:
                                seen.add(name)
                                merged.writestr(name, inner.read(name))
        for name, parts in services.items():
            merged.writestr(name, b'\n'.join(parts))
    os.replace(out + '.tmp', out)


def edit_library_res(res):
    """The three edits Debian's aapt2 (API 29) needs to compile the AARs' resources."""
    for name in os.listdir(res):
        match = re.search(r'-v(\d+)(-|$)', name)
        if match and int(match.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, name))
    files = [os.path.join(b, n) for b, _, ns in os.walk(res) for n in ns if n.endswith('.xml')]
    macros = {}
    for path in files:
        with open(path, encoding='utf-8') as f:
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()):
                macros[name] = value
    for path in files:
        with open(path, encoding='utf-8') as f:
            text = f.read()
        edited = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        edited = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], edited)
        edited = re.sub(r'\s+android:lStar="[^"]*"', '', edited)
        edited = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', edited)
        edited = edited.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if edited != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(edited)


def read_ids(path, final):
    """type -> {name: id} from an R.java (the given one, or one that aapt2 wrote)."""
    ids = {}
    kind = None
    pattern = r'public static %sint (\w+)\s*=\s*(0x[0-9a-fA-F]+);' % ('final ' if final else '')
    with open(path, encoding='utf-8') as f:
        for line in f:
            cls = re.search(r'public static final class (\w+)', line)
            if cls:
                kind = cls.group(1)
            field = re.search(pattern, line)
            if field and kind:
                ids.setdefault(kind, {})[field.group(1)] = int(field.group(2), 16)
    return ids


def main():
    aars = sorted(os.path.join(AAR_DIR, n) for n in os.listdir(AAR_DIR) if n.endswith('.aar'))
    inputs = aars + [os.path.join(MAIN, 'res'), os.path.join(MAIN, 'assets'),
                     os.path.join(MAIN, 'AndroidManifest.xml'), R_JAVA, os.path.abspath(__file__)]
    if os.path.exists(APK) and os.path.isdir(GEN) and os.path.getmtime(APK) > newest(inputs):
        return
    os.makedirs(WORK, exist_ok=True)
    merge_classes(aars, os.path.join(TARGET, 'aar-classes.jar'))

    compiled, packages = [], []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            if 'R.txt' in names and z.read('R.txt').strip():
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if not any(n.startswith('res/') and not n.endswith('/') for n in names):
                continue
            lib = os.path.join(WORK, name)
            shutil.rmtree(lib, ignore_errors=True)
            z.extractall(lib, [n for n in names if n.startswith('res/')])
        edit_library_res(os.path.join(lib, 'res'))
        run('aapt2', 'compile', '--dir', os.path.join(lib, 'res'), '-o', lib + '.zip')
        compiled.append(lib + '.zip')
    app = os.path.join(WORK, 'app.zip')
    run('aapt2', 'compile', '--dir', os.path.join(MAIN, 'res'), '-o', app)
    compiled.append(app)

    given = read_ids(R_JAVA, final=False)
    stable = os.path.join(WORK, 'stable-ids.txt')
    with open(stable, 'w') as f:
        for kind, fields in given.items():
            for name, value in fields.items():
                f.write('%s:%s/%s = 0x%08x\n' % (PACKAGE, kind, name, value))

    shutil.rmtree(GEN, ignore_errors=True)
    cmd = ['aapt2', 'link', '-I', FRAMEWORK, '--manifest', os.path.join(MAIN, 'AndroidManifest.xml'),
           '-o', APK + '.tmp', '--auto-add-overlay', '--java', GEN, '--stable-ids', stable,
           '--extra-packages', ':'.join(packages)]
    if os.path.isdir(os.path.join(MAIN, 'assets')):
        cmd += ['-A', os.path.join(MAIN, 'assets')]
    for z in compiled:
        cmd += ['-R', z]
    run(*cmd)

    generated_r = os.path.join(GEN, *PACKAGE.split('.'), 'R.java')
    made = read_ids(generated_r, final=True)
    wrong = ['%s/%s: 0x%08x, R.java 0x%08x' % (kind, name, value, given[kind][name])
             for kind, fields in made.items() for name, value in fields.items()
             if name in given.get(kind, {}) and given[kind][name] != value]
    if wrong:
        sys.exit('aapt2 gave ids that differ from R.java:\n' + '\n'.join(wrong))
    os.remove(generated_r)

    config = os.path.join(TARGET, 'generated-test-resources', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_custom_package=%s\n' % (APK, PACKAGE))
    os.replace(APK + '.tmp', APK)


if __name__ == '__main__':
    main()
