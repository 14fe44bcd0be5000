"""Build step for Android code under Maven: unpacks the AARs that Maven copied (their classes go
to the class paths, their resources beside them) and runs Debian's aapt 1 to make the resource apk
and every R.java. Usage: android.py TARGET_DIR"""
import glob, os, re, subprocess, sys, zipfile

target = sys.argv[1]
gen = os.path.join(target, "generated-sources", "r")
res_dirs, packages = [], []
os.makedirs(gen, exist_ok=True)

for scope, classes in (("main", "classes"), ("test", "test-classes")):
    for aar in sorted(glob.glob(os.path.join(target, "aars", scope, "*.aar"))):
        out = os.path.join(target, "aar", os.path.basename(aar)[:-4])
        zipfile.ZipFile(aar).extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                zipfile.ZipFile(jar).extractall(os.path.join(target, classes))
        rtxt = os.path.join(out, "R.txt")
        if scope == "main" and os.path.exists(rtxt) and os.path.getsize(rtxt):
            manifest = open(os.path.join(out, "AndroidManifest.xml")).read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if os.path.isdir(os.path.join(out, "res")):
                res_dirs += ["-S", os.path.join(out, "res")]
            # aapt 1 knows neither <id name=".."/> in values nor API 31's android:lStar.
            for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
                text = open(values).read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
                if fixed != text:
                    open(values, "w").write(fixed)

subprocess.run(["aapt", "package", "-f", "-m", "-J", gen, "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", *res_dirs, "--auto-add-overlay",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-A", "src/main/assets",
                "-F", os.path.join(target, "resources.ap_"), "--extra-packages", ":".join(packages)],
               check=True)

# Puts android:lStar (0x01010647) back into ColorStateListItem: after android:alpha (0x0101031f),
# with the later indices moved up by one.
for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
    text = open(r).read()
    if "ColorStateListItem_android_lStar" in text or "ColorStateListItem = {" not in text:
        continue
    text = re.sub(r"(ColorStateListItem = \{[^}]*0x0101031f,)", r"\1 0x01010647,", text)
    text = re.sub(r"(ColorStateListItem_\w+) = (\d+);",
                  lambda m: f"{m.group(1)} = {int(m.group(2)) + (int(m.group(2)) >= 2)};", text)
    text = text.replace("ColorStateListItem_android_alpha = 1;",
                        "ColorStateListItem_android_alpha = 1;\n        public static final int ColorStateListItem_android_lStar = 2;")
    open(r, "w").write(text)
