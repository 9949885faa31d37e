#!/usr/bin/env python3
"""Build step (generate-sources): links the sources not on pom.xml's exclusion list into
target/included-sources, and links the app's and the AARs' resources with Debian's aapt into
R classes and the resource APK that Robolectric reads (com/android/tools/test_config.properties)."""
import os, re, shutil, subprocess, sys, glob, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = sys.argv[1]
src = os.path.join(root, 'src/main/java')
excluded = set(sys.argv[2].split()) if len(sys.argv) > 2 else set()

inc = os.path.join(target, 'included-sources')
shutil.rmtree(inc, ignore_errors=True)
for dirpath, _, files in os.walk(src):
    for name in files:
        rel = os.path.relpath(os.path.join(dirpath, name), src)
        if rel in excluded:
            continue
        os.makedirs(os.path.join(inc, os.path.dirname(rel)), exist_ok=True)
        os.symlink(os.path.join(dirpath, name), os.path.join(inc, rel))

# Library resources, less what Debian's aapt (framework attributes up to API 29) can't read.
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
libres = os.path.join(target, 'lib-res')
shutil.rmtree(libres, ignore_errors=True)
packages, resdirs = [], []
for aar in sorted(glob.glob(os.path.join(root, 'target', 'aar', '*'))):
    rtxt = os.path.join(aar, 'R.txt')
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    manifest = open(os.path.join(aar, 'AndroidManifest.xml')).read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res = os.path.join(aar, 'res')
    if not os.path.isdir(res):
        continue
    out = os.path.join(libres, os.path.basename(aar))
    for d in os.listdir(res):
        v = re.search(r'-v(\d+)', d)
        if v and int(v.group(1)) > 29:
            continue
        os.makedirs(os.path.join(out, d), exist_ok=True)
        for f in os.listdir(os.path.join(res, d)):
            text = open(os.path.join(res, d, f), 'rb').read()
            if b'android:lStar' in text:
                text = re.sub(rb'\s*<item name="android:lStar">[^<]*</item>', b'', text)
                text = re.sub(rb'\s*android:lStar="[^"]*"', b'', text)
                text = re.sub(rb'\s*<attr name="android:lStar"\s*/>', b'', text)
            text = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item name="\1" type="id"/>', text)
            open(os.path.join(out, d, f), 'wb').write(text)
    if os.path.isdir(out):
        resdirs.append(out)

gen = os.path.join(target, 'generated-sources/r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen, '-F', apk,
       '-M', os.path.join(root, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
       '-S', os.path.join(root, 'src/main/res'), '-A', os.path.join(root, 'src/main/assets')]
for d in resdirs:
    cmd += ['-S', d]
cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(cmd, check=True)
# aapt stores a .gz asset unpacked, under its name less .gz; an app's package keeps it as it is.
assets = os.path.join(root, 'src/main/assets')
with zipfile.ZipFile(apk, 'a') as z:
    for name in sorted(os.listdir(assets)):
        if name.endswith('.gz'):
            z.write(os.path.join(assets, name), 'assets/' + name)

conf = os.path.join(target, 'test-classes/com/android/tools')
os.makedirs(conf, exist_ok=True)
with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\n' % os.path.join(root, 'src/main/AndroidManifest.xml'))
    f.write('android_resource_apk=%s\n' % apk)
    f.write('android_merged_assets=%s\n' % os.path.join(root, 'src/main/assets'))
    f.write('android_custom_package=com.example\n')
