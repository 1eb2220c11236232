#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes,
links the app's res with theirs through Debian's aapt (v1, API 29 framework) into R classes and
target/aapt/resources.ap_, and writes Robolectric's test_config.properties.

aapt v1 cannot read some of what newer AARs hold; the unpacked copies are edited before linking
(the seven fixes below).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")
aar_dir = os.path.join(target, "aar")
gen = os.path.join(target, "generated-sources", "aapt")
framework = "/usr/share/android-framework-res/framework-res.apk"
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if not name.startswith("META-INF") and not name.endswith("/"):
                jar.extract(name, classes)


def fix_res(res):
    for path in glob.glob(os.path.join(res, "*")):
        qualifiers = re.findall(r"-v(\d+)", os.path.basename(path))
        if qualifiers and int(qualifiers[-1]) >= 30:
            shutil.rmtree(path)  # fix 4: resources aapt v1 and API 29 cannot know
    macros = {}
    values = glob.glob(os.path.join(res, "values*", "*.xml"))
    for path in values:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path).read()):
            macros[name] = value
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = original = open(path, encoding="utf-8").read()
        folder = os.path.basename(os.path.dirname(path))
        if folder.startswith("values"):
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)  # fix 1
            text = re.sub(r'(<attr[^>]*name="android:[^"]+")\s+format="[^"]*"', r"\1", text)  # fix 2
            text = re.sub(r'(<attr[^>]*)format="[^"]*"(\s+name="android:[^"]+")', r"\1\2", text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item name="\1" type="dimen">\2</item>', text)  # fix 5
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)  # fix 6
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)  # fix 7
        if folder.startswith("layout"):
            text = text.replace('"@id/', '"@+id/')  # fix 3
        text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
        if text != original:
            open(path, "w", encoding="utf-8").write(text)


def main():
    shutil.rmtree(aar_dir, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], ["ca.solreno.scan"]
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        out = os.path.join(aar_dir, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                unpack_jar(jar)
        res = os.path.join(out, "res")
        has_res = os.path.isdir(res) and any(os.scandir(res))
        r_txt = os.path.join(out, "R.txt")
        if has_res:
            fix_res(res)
            res_dirs += ["-S", res]
        if has_res or (os.path.exists(r_txt) and os.path.getsize(r_txt) > 0):
            package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read())
            packages.append(package.group(1))
    os.makedirs(gen)
    os.makedirs(os.path.join(target, "aapt"), exist_ok=True)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", manifest, "-S", os.path.join(base, "src", "main", "res")] + res_dirs +
                   ["-A", os.path.join(base, "src", "main", "assets"), "-I", framework, "-J", gen,
                    "--extra-packages", ":".join(packages),
                    "-F", os.path.join(target, "aapt", "resources.ap_")], check=True)
    # fix 6: androidx.core reads ColorStateListItem_android_lStar, which aapt v1 cannot make.
    for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        text = open(r).read()
        m = re.search(r"public static final int ColorStateListItem_lStar = (\w+);", text)
        if m and "int ColorStateListItem_android_lStar" not in text:
            text = text.replace(m.group(0), m.group(0) +
                                "\n        public static final int ColorStateListItem_android_lStar = %s;" % m.group(1))
            open(r, "w").write(text)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(target, "aapt", "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_custom_package=%s\n" % package)


main()
