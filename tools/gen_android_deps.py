#!/usr/bin/env python3
"""Resolve the Android (AAR) dependency graph like Gradle does and write two
Maven modules that Maven can build without knowing what an AAR is.

Why: Google's POMs often name an AAR dependency without <type>aar</type>, so
plain Maven looks for a .jar that does not exist; they also pin siblings with
hard ranges ([1.7.6]) that make Maven's nearest-wins fail. This script walks
the POMs itself (highest version wins, <dependencyManagement> entries act as
Gradle constraints), using Maven only to download POM files, and writes:

  android-deps/pom.xml       AARs + jars reachable from the `main` roots
  android-test-deps/pom.xml  what the `test` roots add on top

In each module the AARs are fetched (maven-dependency-plugin:copy, type aar),
unpacked one folder per AAR under target/aars/ (maven-antrun-plugin unzip; the
dependency plugin's unpack knows no 'aar' archiver), and their classes.jar +
libs/*.jar are merged into the module's own jar. Plain jars are
ordinary <dependencies>. Input: android-deps.txt (lines: `main|test g:a:v`).

Usage: python3 tools/gen_android_deps.py   (from the project root)
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET
from collections import defaultdict

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MVN = os.environ.get("MVN", "mvn")
# set MAVEN_REPO_LOCAL to use another local repository (passed on as -Dmaven.repo.local)
MVN_ARGS = ["-Dmaven.repo.local=" + os.environ["MAVEN_REPO_LOCAL"]] if os.environ.get("MAVEN_REPO_LOCAL") else []
DEP_PLUGIN = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1"


def local_repo():
    r = os.environ.get("MAVEN_REPO_LOCAL")
    if r:
        return r
    out = subprocess.run([MVN, "-q", "-B", "help:evaluate", "-Dexpression=settings.localRepository",
                          "-DforceStdout"], capture_output=True, text=True, cwd=tempfile.gettempdir())
    r = out.stdout.strip().splitlines()[-1] if out.stdout.strip() else ""
    return r if os.path.isdir(r) else os.path.expanduser("~/.m2/repository")


REPO = None


def pom_path(g, a, v):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")


UNAVAILABLE = set()  # (g, a, v) whose POM the registry does not serve


def fetch_poms(gavs):
    """Download many POMs with one Maven run (deps of type pom, no transitives).
    A POM the registry lacks is recorded in UNAVAILABLE and the rest retried."""
    todo = [x for x in gavs if not os.path.exists(pom_path(*x)) and x not in UNAVAILABLE]
    while todo:
        deps = "\n".join(
            f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
            f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
            f"</exclusion></exclusions></dependency>" for g, a, v in todo)
        with tempfile.TemporaryDirectory() as d:
            with open(os.path.join(d, "pom.xml"), "w") as f:
                f.write(f"""<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>tmp</groupId><artifactId>fetch-poms</artifactId><version>1</version><packaging>pom</packaging>
<dependencies>{deps}</dependencies></project>""")
            p = subprocess.run([MVN, "-B", "-q", *MVN_ARGS, "-f", os.path.join(d, "pom.xml"), f"{DEP_PLUGIN}:resolve"],
                               capture_output=True, text=True)
        out = p.stdout + p.stderr
        missing = {(g, a, v) for g, a, v in re.findall(r"([\w.\-]+):([\w.\-]+):pom:([\w.\-]+)", out)
                   if (g, a, v) in todo and not os.path.exists(pom_path(g, a, v))}
        if p.returncode != 0 and not missing:
            sys.exit(out[-3000:])
        UNAVAILABLE.update(missing)
        todo = [x for x in todo if not os.path.exists(pom_path(*x)) and x not in UNAVAILABLE]


def pick(ga, cands):
    for v in sorted(cands, key=vkey, reverse=True):
        if (ga[0], ga[1], v) not in UNAVAILABLE:
            return v
    sys.exit(f"no served version of {ga[0]}:{ga[1]} among {sorted(cands)}")


def strip_ns(e):
    for el in e.iter():
        if isinstance(el.tag, str) and "}" in el.tag:
            el.tag = el.tag.split("}", 1)[1]
    return e


def txt(el, name, default=None):
    c = el.find(name)
    return c.text.strip() if c is not None and c.text else default


POMS = {}


def read_pom(g, a, v):
    key = (g, a, v)
    if key not in POMS:
        root = strip_ns(ET.parse(pom_path(g, a, v)).getroot())
        managed = defaultdict(set)  # Gradle constraints land here, sometimes several per module
        for d in root.findall("dependencyManagement/dependencies/dependency"):
            if txt(d, "version"):
                managed[(txt(d, "groupId"), txt(d, "artifactId"))].add(txt(d, "version"))
        deps = []
        for d in root.findall("dependencies/dependency"):
            dg, da = txt(d, "groupId"), txt(d, "artifactId")
            scope = txt(d, "scope", "compile")
            if scope not in ("compile", "runtime") or txt(d, "optional", "false") == "true":
                continue
            dv = txt(d, "version") or max(managed.get((dg, da)) or [""], key=vkey) or None
            if not dv or "${" in dv or "${" in dg + da:
                continue
            deps.append((dg, da, dv))
        POMS[key] = dict(
            packaging=txt(root, "packaging", "jar"),
            has_parent=root.find("parent") is not None,
            deps=deps,
            constraints=[(k[0], k[1], vv) for k, vs in managed.items() for vv in vs if "${" not in vv],
        )
    return POMS[key]


def vkey(v):
    """Rough Maven ComparableVersion: numbers numeric; alpha<beta<rc<release."""
    order = {"alpha": -5, "a": -5, "beta": -4, "b": -4, "milestone": -3, "m": -3, "rc": -2, "cr": -2,
             "snapshot": -1, "": 0, "ga": 0, "final": 0, "release": 0}
    out = []
    for t in re.findall(r"\d+|[A-Za-z]+", v):
        out.append((1, int(t), "") if t.isdigit() else (0, order.get(t.lower(), 1), t.lower()))
    while out and out[-1] == (1, 0, ""):
        out.pop()
    if not out or out[-1][0] == 1:
        out.append((0, 0, ""))  # release > pre-release of the same numbers
    return out


def spec_version(s):
    s = s.strip()
    if s[0] in "[(":
        lo, _, hi = s[1:-1].partition(",")
        return (lo or hi).strip()
    return s


def resolve(roots):
    """roots: list of (g,a,v). Returns {(g,a): v} for everything reachable, Gradle-style."""
    selected = {}
    for _ in range(30):
        reqs = defaultdict(set)
        for g, a, v in roots:
            reqs[(g, a)].add(v)
        need, seen, stack = set(), set(), [(g, a) for g, a, _ in roots]
        constraints = defaultdict(set)
        while stack:
            ga = stack.pop()
            if ga in seen:
                continue
            seen.add(ga)
            v = selected.get(ga)
            if v is None or (ga[0], ga[1], v) in UNAVAILABLE:
                v = pick(ga, reqs[ga] | constraints[ga])
            if not os.path.exists(pom_path(ga[0], ga[1], v)):
                need.add((ga[0], ga[1], v))
                continue
            p = read_pom(ga[0], ga[1], v)
            if p["has_parent"]:
                continue  # a Maven-style POM: Maven resolves what it needs
            for dg, da, dv in p["deps"]:
                reqs[(dg, da)].add(spec_version(dv))
                stack.append((dg, da))
            for cg, ca, cv in p["constraints"]:
                constraints[(cg, ca)].add(spec_version(cv))
        # constraints only matter for modules that are really in the graph
        new = {ga: pick(ga, reqs[ga] | constraints[ga]) for ga in seen}
        if os.environ.get("GEN_DEBUG"):
            print("pass:", len(seen), "modules,", len(need), "POMs to fetch,", sorted(need)[:3],
                  [(k, selected.get(k), v) for k, v in new.items() if selected.get(k) != v][:5])
        if need:
            fetch_poms(sorted(need))
            selected = new
            continue
        if new == selected:
            for ga in seen:
                want = max(reqs[ga] | constraints[ga], key=vkey)
                if want != selected[ga]:
                    print(f"note: {ga[0]}:{ga[1]}:{want} is not served; took {selected[ga]}")
            return selected
        selected = new
    sys.exit("dependency versions did not settle")


def classify(ga, v):
    g, a = ga
    p = read_pom(g, a, v)
    if p["has_parent"]:
        return "maven-jar"
    if any(dg == g and da in (a + "-android", a + "-jvm") for dg, da, _ in p["deps"]):
        return "kmp-root"  # redirect POM; its -android/-jvm artifact carries the code
    if p["packaging"] == "pom":
        return "pom-only"  # no artifact of its own (e.g. kotlin-stdlib-common 2.x)
    return "aar" if p["packaging"] == "aar" else "jar"


def reachable(roots, selected):
    seen, stack = set(), [(g, a) for g, a, _ in roots]
    while stack:
        ga = stack.pop()
        if ga in seen:
            continue
        seen.add(ga)
        p = read_pom(ga[0], ga[1], selected[ga])
        if not p["has_parent"]:
            stack.extend((dg, da) for dg, da, _ in p["deps"])
    return seen


MODULE_POM = """<?xml version="1.0" encoding="UTF-8"?>
<!-- GENERATED by tools/gen_android_deps.py from android-deps.txt; do not edit. -->
<project xmlns="http://maven.apache.org/POM/4.0.0"
         xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
         xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd">
  <modelVersion>4.0.0</modelVersion>
  <parent>
    <groupId>cc.runtick</groupId>
    <artifactId>runtick-parent</artifactId>
    <version>1.0.9</version>
  </parent>
  <artifactId>{artifact}</artifactId>
  <packaging>jar</packaging>
  <description>{desc}</description>

  <dependencies>
{jars}
  </dependencies>

  <build>
    <plugins>
      <plugin>
        <groupId>org.apache.maven.plugins</groupId>
        <artifactId>maven-dependency-plugin</artifactId>
        <executions>
          <execution>
            <id>copy-aars</id>
            <phase>generate-resources</phase>
            <goals><goal>copy</goal></goals>
            <configuration>
              <outputDirectory>${{project.build.directory}}/aar-files</outputDirectory>
              <artifactItems>
{aars}
              </artifactItems>
            </configuration>
          </execution>
        </executions>
      </plugin>
      <plugin>
        <groupId>org.apache.maven.plugins</groupId>
        <artifactId>maven-antrun-plugin</artifactId>
        <executions>
          <execution>
            <id>unpack-aars</id>
            <phase>process-resources</phase>
            <goals><goal>run</goal></goals>
            <configuration>
              <target>
                <!-- plexus-archiver (dependency:unpack) knows no 'aar' type; Ant's unzip does not care -->
{unzips}
                <unzip dest="${{project.build.outputDirectory}}" overwrite="false">
                  <fileset dir="${{project.build.directory}}/aars" includes="*/classes.jar,*/libs/*.jar"/>
                  <patternset><exclude name="META-INF/MANIFEST.MF"/></patternset>
                </unzip>
              </target>
            </configuration>
          </execution>
        </executions>
      </plugin>
    </plugins>
  </build>
</project>
"""


def write_module(name, desc, items, selected):
    jars, aars, unzips = [], [], []
    for ga in sorted(items):
        v, kind = selected[ga], classify(ga, selected[ga])
        g, a = ga
        if kind == "aar":
            aars.append(f"""                <artifactItem><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>
                  <destFileName>{g}_{a}.aar</destFileName></artifactItem>""")
            unzips.append(f'                <unzip src="${{project.build.directory}}/aar-files/{g}_{a}.aar" '
                          f'dest="${{project.build.directory}}/aars/{g}_{a}"/>')
        elif kind == "jar":  # Gradle-style jar: we already walked its dependencies
            jars.append(f"""    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>
      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>""")
        elif kind == "maven-jar":  # ordinary Maven POM: let Maven take its dependencies
            jars.append(f"""    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>""")
    os.makedirs(os.path.join(ROOT, name), exist_ok=True)
    with open(os.path.join(ROOT, name, "pom.xml"), "w") as f:
        f.write(MODULE_POM.format(artifact=name, desc=desc, jars="\n".join(jars), aars="\n".join(aars), unzips="\n".join(unzips)))
    print(f"{name}: {len(aars)} AARs, {len(jars)} jars")


def main():
    global REPO
    REPO = local_repo()
    roots = {"main": [], "test": []}
    for line in open(os.path.join(ROOT, "android-deps.txt")):
        line = line.split("#", 1)[0].strip()
        if line:
            kind, coord = line.split()
            g, a, v = coord.split(":")
            roots[kind].append((g, a, v))
    selected = resolve(roots["main"] + roots["test"])
    main_set = reachable(roots["main"], selected)
    test_set = reachable(roots["main"] + roots["test"], selected) - main_set
    with open(os.path.join(ROOT, "android-deps.lock"), "w") as f:
        f.write("# GENERATED by tools/gen_android_deps.py: resolved graph (scope kind g:a:v)\n")
        for ga in sorted(selected):
            f.write(f"{'main' if ga in main_set else 'test'} {classify(ga, selected[ga]):9} "
                    f"{ga[0]}:{ga[1]}:{selected[ga]}\n")
    write_module("android-deps", "Classes of the app's AARs, merged into one jar", main_set, selected)
    write_module("android-test-deps", "Classes of the test-only AARs, merged into one jar", test_set, selected)


if __name__ == "__main__":
    main()
