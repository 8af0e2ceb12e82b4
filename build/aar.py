#!/usr/bin/env python3
"""Unpack the AARs Maven copied, put their classes on the class paths, link all resources with aapt (API 29).

usage: aar.py <target-dir> <app-manifest> <app-res-dir> <app-package>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target, manifest, app_res, app_pkg = sys.argv[1:5]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(kind, classes_dir):
    """target/aar/<kind>-aar/*.aar -> target/aar/<kind>/<name>/, classes.jar + libs/*.jar -> classes_dir."""
    dirs = []
    for aar in sorted(glob.glob(f'{target}/aar/{kind}-aar/*.aar')):
        d = f'{target}/aar/{kind}/' + os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            z.extractall(d)
        for jar in [f'{d}/classes.jar'] + glob.glob(f'{d}/libs/*.jar'):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir)
        dirs.append(d)
    return dirs


ENUM_ATTR = re.compile(r'<attr\b[^>]*\bname="([^"]+)"[^>/]*>\s*<(?:enum|flag)\b.*?</attr>', re.S)
STYLEABLE = re.compile(r'<declare-styleable\b.*?</declare-styleable>', re.S)
MACRO = re.compile(r'\s*<macro name="([^"]+)">(.*?)</macro>', re.S)


def patch(res_dirs):
    """Rewrite the few aapt2-era constructs that aapt 29 / framework-res 29 reject (errors quoted in the report)."""
    enums, macros, files = set(), {}, []
    for res in res_dirs:
        # 1. drop qualifiers above API 29 (color-v31: android:lStar, @android:color/system_accent1_600, ...)
        for d in glob.glob(f'{res}/*-v[0-9]*'):
            if int(re.search(r'-v(\d+)', d).group(1)) > 29:
                shutil.rmtree(d)
        mine = set()
        for f in sorted(glob.glob(f'{res}/values*/*.xml')):
            s = o = open(f, encoding='utf-8').read()
            # 2. <id name="x"/> (KMP androidx: activity>=1.5, lifecycle>=2.8, savedstate>=1.3, core-viewtree)
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            # 3. format= on an android: attr in a declare-styleable (constraintlayout 2.x)
            s = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', s)
            # 4. android:lStar (API 31) in core>=1.7's ColorStateListItem -> local attr "android_lStar", so the
            #    R.styleable.ColorStateListItem_android_lStar field that core's bytecode reads still exists
            s = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            # 5. <dimen name="x">30%</dimen> (material>=1.6) -> explicit fraction item
            s = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
            # 6. enum/flag attr defined by two libraries (exoplayer-ui 2.x and media3-ui): keep the first definition
            def dedupe(m, in_styleable):
                if m.group(1) in enums:
                    return f'<attr name="{m.group(1)}"/>' if in_styleable else ''
                mine.add(m.group(1))
                return m.group(0)
            parts, pos = [], 0
            for st in STYLEABLE.finditer(s):
                parts += [ENUM_ATTR.sub(lambda m: dedupe(m, False), s[pos:st.start()]),
                          ENUM_ATTR.sub(lambda m: dedupe(m, True), st.group(0))]
                pos = st.end()
            s = ''.join(parts) + ENUM_ATTR.sub(lambda m: dedupe(m, False), s[pos:])
            # 7. <macro> (material>=1.9): collect and drop here, inline every @macro/ reference below
            macros.update((n, v.strip()) for n, v in MACRO.findall(s))
            s = MACRO.sub('', s)
            if s != o:
                open(f, 'w', encoding='utf-8').write(s)
        enums |= mine
        files += glob.glob(f'{res}/**/*.xml', recursive=True)
    while any('@macro/' in v for v in macros.values()):
        macros = {k: re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], v) for k, v in macros.items()}
    for f in files:
        s = o = open(f, encoding='utf-8').read()
        s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
        if '/values' not in f:  # 8. "@id/x" used before the layout declares "@+id/x" (material layouts)
            s = s.replace('"@id/', '"@+id/')
        if s != o:
            open(f, 'w', encoding='utf-8').write(s)


JETIFY = {b'android/support/v7/app/': b'androidx/appcompat/app/', b'android/support/v4/content/': b'androidx/core/content/',
          b'android/support/v4/graphics/drawable/': b'androidx/core/graphics/drawable/'}


def jetify(path):
    """Points a class built on the old support library at androidx (as the Android Gradle plugin's Jetifier does),
    by rewriting the support package names in its constant pool (the only ones ratingdialog 1.0.8 uses)."""
    b = open(path, 'rb').read()
    out, i = bytearray(b[:10]), 10
    n, k = int.from_bytes(b[8:10], 'big'), 1
    while k < n:
        tag = b[i]
        if tag == 1:
            end = i + 3 + int.from_bytes(b[i + 1:i + 3], 'big')
            s = b[i + 3:end]
            for old, new in JETIFY.items():
                s = s.replace(old, new)
            out += bytes([1]) + len(s).to_bytes(2, 'big') + s
            i = end
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 16: 3, 19: 3, 20: 3, 15: 4}.get(tag, 5)
            out += b[i:i + size]
            i += size
            k += 1 if tag in (5, 6) else 0
        k += 1
    open(path, 'wb').write(bytes(out + b[i:]))


main = unpack('main', f'{target}/classes')
for c in glob.glob(f'{target}/classes/com/codemybrainsout/ratingdialog/*.class'):
    jetify(c)
unpack('test', f'{target}/test-classes')

res_dirs, libs = [], {}
for d in main:
    if os.path.isdir(f'{d}/res'):
        res_dirs.append(f'{d}/res')
    if os.path.exists(f'{d}/R.txt') and os.path.getsize(f'{d}/R.txt'):  # library has resources -> needs an R class
        pkg = re.search(r'\spackage="([^"]+)"', open(f'{d}/AndroidManifest.xml').read()).group(1)
        libs.setdefault(pkg, []).append(f'{d}/R.txt')
patch(res_dirs)

# aapt: app R.java (-J) + final ids of everything (R.txt) + the resource apk Robolectric loads
r_dir = f'{target}/generated-sources/r'
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '-M', manifest, '-I', FRAMEWORK]
for r in ([app_res] if os.path.isdir(app_res) else []) + res_dirs:  # first -S wins: app, then libraries A-Z
    cmd += ['-S', r]
if os.path.isdir(os.path.dirname(app_res) + '/assets'):  # the app's assets (font)
    cmd += ['-A', os.path.dirname(app_res) + '/assets']
cmd += ['-J', r_dir, '--output-text-symbols', f'{target}/aar', '-F', f'{target}/resources.ap_']
subprocess.run(cmd, check=True)

# library R classes: the fields each library's R.txt names, with the final ids (like the Android Gradle plugin)
final = {}
for line in open(f'{target}/aar/R.txt'):
    typ, cls, name, val = line.rstrip('\n').split(' ', 3)
    final[(cls, name)] = (typ, val)
for pkg, txts in libs.items():
    if os.path.exists(f'{os.path.dirname(app_res)}/java/' + pkg.replace('.', '/') + '/R.java'):
        continue  # the project's own copy of this R is built as it is
    classes = {}
    for txt in txts:
        for line in open(txt):
            typ, cls, name, _ = line.split(' ', 3)
            if (cls, name) in final:
                classes.setdefault(cls, {})[name] = final[(cls, name)]
    out = [f'package {pkg};', 'public final class R {']
    for cls, fields in sorted(classes.items()):
        out.append(f'  public static final class {cls} {{')
        out += [f'    public static {t} {n} = {v};' for n, (t, v) in sorted(fields.items())]
        out.append('  }')
    os.makedirs(f'{r_dir}/' + pkg.replace('.', '/'), exist_ok=True)
    open(f'{r_dir}/' + pkg.replace('.', '/') + '/R.java', 'w').write('\n'.join(out + ['}', '']))

cfg = f'{target}/test-classes/com/android/tools/test_config.properties'
os.makedirs(os.path.dirname(cfg), exist_ok=True)
with open(cfg, 'w') as f:
    f.write(f'android_merged_manifest={os.path.abspath(manifest)}\n'
            f'android_resource_apk={os.path.abspath(target)}/resources.ap_\n'
            f'android_custom_package={app_pkg}\n')
