#!/usr/bin/env python3
"""Android build step, run by Maven at generate-sources (exec-maven-plugin).

1. Puts the AARs' classes on the class paths: it lists what the never-activated profile "aars" of pom.xml adds,
   fetches each artifact with its real packaging, and unpacks classes.jar (and libs/*.jar) of each AAR, and each
   plain jar it brings, into target/classes (compile scope) or target/test-classes (test scope).
2. Runs Debian's aapt over src/main/res and the AARs' resources: target/resources.ap_ and the R.java of each
   library package (the app's own R.java is committed with fixed ids, which res/values/public.xml pins).
3. Writes com/android/tools/test_config.properties, where Robolectric finds the manifest and the resources.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AARS = os.path.join(TARGET, "aars")
CLASSES = os.path.join(TARGET, "classes")
TEST_CLASSES = os.path.join(TARGET, "test-classes")
M2 = os.path.expanduser("~/.m2/repository")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")


def mvn(*args, cwd=ROOT):
    subprocess.run(["mvn", "-B", "-q", *args], cwd=cwd, check=True)


def collect(profile):
    out = os.path.join(AARS, "with.txt" if profile else "without.txt")
    mvn("org.apache.maven.plugins:maven-dependency-plugin:3.6.1:collect", "-DoutputFile=" + out,
        *(["-Paars"] if profile else []))
    found = {}
    for line in open(out, encoding="utf-8"):
        parts = line.strip().split(":")
        if len(parts) >= 5 and "." in parts[0]:
            found[(parts[0], parts[1])] = (parts[-2], parts[-1].split()[0])
    return found


def packaging(group, artifact, version):
    pom = os.path.join(M2, *group.split("."), artifact, version, f"{artifact}-{version}.pom")
    m = re.search(r"<packaging>\s*(\w+)\s*</packaging>", open(pom, encoding="utf-8").read())
    return m.group(1) if m else "jar"


def fetch():
    """Returns [(file, scope)] of the artifacts that the profile adds, fetched into target/aars/files."""
    base = collect(False)
    wanted = []
    for (g, a), (v, scope) in collect(True).items():
        if scope not in ("compile", "runtime", "test"):
            continue
        kind = packaging(g, a, v)
        # Maven puts the plain jars of the build's own dependencies on the class path, but no AAR.
        if kind == "aar" or (kind in ("jar", "bundle") and (g, a) not in base):
            wanted.append((g, a, v, "jar" if kind == "bundle" else kind, scope))
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v, t, _ in wanted)
    work = os.path.join(AARS, "fetch")
    os.makedirs(work, exist_ok=True)
    with open(os.path.join(work, "pom.xml"), "w", encoding="utf-8") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                "<groupId>fetch</groupId><artifactId>fetch</artifactId><version>1</version>"
                f"<dependencies>{deps}</dependencies></project>")
    files = os.path.join(AARS, "files")
    mvn("org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies", "-DoutputDirectory=" + files,
        "-Dmdep.prependGroupId=true", cwd=work)
    return [(os.path.join(files, f"{g}.{a}-{v}.{t}"), scope) for g, a, v, t, scope in wanted]


def unpack_jar(source, dest):
    with zipfile.ZipFile(source) as z:
        for name in z.namelist():
            if name.endswith("/") or name.startswith("META-INF/versions/") or name.endswith("module-info.class") \
                    or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA)$", name):
                continue
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(name)
            if name.startswith("META-INF/services/") and os.path.exists(path):
                with open(path, "ab") as f:
                    f.write(b"\n" + data)
            else:
                with open(path, "wb") as f:
                    f.write(data)


def unpack_aar(source, dest, res_dirs, packages):
    name = os.path.basename(source)[:-4]
    with zipfile.ZipFile(source) as z:
        names = z.namelist()
        tmp = os.path.join(AARS, "jars", name)
        for inner in [n for n in names if n == "classes.jar" or re.match(r"libs/[^/]+\.jar$", n)]:
            os.makedirs(tmp, exist_ok=True)
            jar = os.path.join(tmp, os.path.basename(inner))
            with open(jar, "wb") as f:
                f.write(z.read(inner))
            unpack_jar(jar, dest)
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if res:
            out = os.path.join(AARS, "res", name)
            for n in res:
                data = z.read(n)
                if n.endswith(".xml"):
                    text = data.decode("utf-8")
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
                    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
                    data = text.encode("utf-8")
                path = os.path.join(out, n[4:])
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)
            res_dirs.append(out)
        if "R.txt" in names and z.read("R.txt").strip():
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))


def aars():
    """Fetches and unpacks the AARs once per pom.xml and build step; returns (res dirs, packages)."""
    stamp = os.path.join(AARS, "stamp")
    digest = hashlib.sha256(open(os.path.join(ROOT, "pom.xml"), "rb").read()
                            + open(os.path.abspath(__file__), "rb").read()).hexdigest()
    listing = os.path.join(AARS, "resources.txt")
    if os.path.exists(stamp) and open(stamp).read() == digest and os.path.isdir(os.path.join(CLASSES, "androidx")):
        lines = open(listing, encoding="utf-8").read().split("\n")
        return [l for l in lines[1:] if l], [p for p in lines[0].split(":") if p]
    shutil.rmtree(AARS, ignore_errors=True)
    os.makedirs(AARS)
    res_dirs, packages = [], []
    for path, scope in fetch():
        dest = TEST_CLASSES if scope == "test" else CLASSES
        if path.endswith(".aar"):
            unpack_aar(path, dest, res_dirs, packages)
        else:
            unpack_jar(path, dest)
    packages = sorted(set(packages) - {"com.ralvero.yeyu"})
    with open(listing, "w", encoding="utf-8") as f:
        f.write(":".join(packages) + "\n" + "\n".join(res_dirs) + "\n")
    with open(stamp, "w") as f:
        f.write(digest)
    return res_dirs, packages


def resources(res_dirs, packages):
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
           "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(TARGET, "resources.ap_"),
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    # The app's R.java is committed with the same ids.
    os.remove(os.path.join(gen, "com", "ralvero", "yeyu", "R.java"))
    config = os.path.join(TEST_CLASSES, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n"
                f"android_resource_apk={os.path.join(TARGET, 'resources.ap_')}\n"
                "android_custom_package=com.ralvero.yeyu\n")


if __name__ == "__main__":
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(TEST_CLASSES, exist_ok=True)
    resources(*aars())
    sys.exit(0)
