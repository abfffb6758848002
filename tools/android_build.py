#!/usr/bin/env python3
"""Build step for Maven: unpacks the AARs that maven-dependency-plugin copied, and links the app's
resources with theirs by Debian's aapt (v1, API 29), which writes R.java for the app and for each
library, and the resources.ap_ that Robolectric reads.

Usage: android_build.py <target dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")


def expand_jar(data, dest):
    """Writes the class files of a jar (given as bytes) under dest."""
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            if entry.is_dir() or entry.filename.startswith("META-INF/MANIFEST"):
                continue
            out = os.path.join(dest, entry.filename)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(entry))


def unpack(aar, unpacked, classes):
    """Expands an AAR's classes.jar and libs/*.jar into classes; returns its folder (res, manifest)."""
    folder = os.path.join(unpacked, os.path.basename(aar)[:-4])
    if not os.path.isdir(folder):
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
    os.makedirs(classes, exist_ok=True)
    libs = os.path.join(folder, "libs")
    jars = sorted("libs/" + n for n in os.listdir(libs) if n.endswith(".jar")) if os.path.isdir(libs) else []
    for name in ["classes.jar"] + jars:
        path = os.path.join(folder, name)
        if os.path.isfile(path):
            with open(path, "rb") as f:
                expand_jar(f.read(), classes)
    return folder


def qualified_over_29(dirname):
    return any(int(v) > 29 for v in re.findall(r"-v(\d+)", dirname))


def patch_values(text, macros):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r"\1/>", text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]*")', r"<attr \1", text)
    text = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    text = re.sub(r"<macro name=\"[^\"]*\">[^<]*</macro>", "", text)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)


def library_res(folder, out):
    """Copies a library's res/ to out with the changes that aapt v1 needs."""
    src = os.path.join(folder, "res")
    macros = {}
    for dirpath, _, files in os.walk(src):
        for name in files:
            if name.endswith(".xml"):
                with open(os.path.join(dirpath, name), encoding="utf-8") as f:
                    for m in re.finditer(r'<macro name="([^"]*)">([^<]*)</macro>', f.read()):
                        macros[m.group(1)] = m.group(2).strip()
    for sub in sorted(os.listdir(src)):
        if qualified_over_29(sub):
            continue
        os.makedirs(os.path.join(out, sub), exist_ok=True)
        for name in os.listdir(os.path.join(src, sub)):
            path = os.path.join(src, sub, name)
            dest = os.path.join(out, sub, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, dest)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            if sub.startswith("values"):
                text = patch_values(text, macros)
            else:
                text = inline_macros(text.replace('="@id/', '="@+id/'), macros)
            with open(dest, "w", encoding="utf-8") as f:
                f.write(text)


def package_of(folder):
    with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def newest(path):
    times = [os.path.getmtime(path)]
    for dirpath, _, files in os.walk(path):
        times += [os.path.getmtime(os.path.join(dirpath, n)) for n in files]
    return max(times)


def main(target, framework):
    unpacked = os.path.join(target, "aar-unpacked")
    main_dir = os.path.join(target, "aars", "main")
    test_dir = os.path.join(target, "aars", "test")
    main_aars = sorted(os.listdir(main_dir)) if os.path.isdir(main_dir) else []
    libs = [unpack(os.path.join(main_dir, a), unpacked, os.path.join(target, "classes")) for a in main_aars]
    if os.path.isdir(test_dir):
        for a in sorted(set(os.listdir(test_dir)) - set(main_aars)):
            unpack(os.path.join(test_dir, a), unpacked, os.path.join(target, "test-classes"))

    apk = os.path.join(target, "resources.ap_")
    r_dir = os.path.join(target, "generated-sources", "r")
    if os.path.isfile(apk) and os.path.getmtime(apk) > max(newest(APP_RES), os.path.getmtime(MANIFEST)):
        return
    res_root = os.path.join(target, "lib-res")
    shutil.rmtree(res_root, ignore_errors=True)
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", APP_RES]
    packages = []
    for folder in libs:
        if os.path.isdir(os.path.join(folder, "res")) and os.listdir(os.path.join(folder, "res")):
            out = os.path.join(res_root, os.path.basename(folder))
            library_res(folder, out)
            args += ["-S", out]
        pkg = package_of(folder)
        if pkg not in packages:
            packages.append(pkg)
    args += ["-I", framework, "--extra-packages", ":".join(packages), "-J", r_dir, "-F", apk]
    subprocess.run(args, check=True)
    # androidx.core's bytecode reads ColorStateListItem_android_lStar, an API 31 attr that aapt v1
    # cannot link: it is given the index of the library's own lStar.
    for dirpath, _, files in os.walk(r_dir):
        for name in files:
            path = os.path.join(dirpath, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            m = re.search(r"public static( final)? int ColorStateListItem_lStar\s*=\s*(\d+);", text)
            if m and "ColorStateListItem_android_lStar" not in text:
                text = text.replace(m.group(0), m.group(0) + "\n        public static%s int ColorStateListItem_android_lStar = %s;"
                                    % (m.group(1) or "", m.group(2)))
                with open(path, "w", encoding="utf-8") as f:
                    f.write(text)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
