#!/usr/bin/env python3
"""Assembles an Eclipse workbench from the bundles Maven copied into a folder.

Usage: assemble.py <jars folder> <install folder>

Each bundle goes to <install>/plugins/<Bundle-SymbolicName>_<Bundle-Version>.jar; the plug-in
com.ibm.ama.dt is unpacked into a folder (its Eclipse-BundleShape is dir). The jars without an OSGi
manifest (batik and what it needs) are merged into one bundle, org.apache.batik.css. Then
<install>/configuration/config.ini lists every bundle, with the start levels the workbench needs, and
names <install>/configuration/plugin_customization.ini, which makes the workbench open web pages (the
views' report links) in its internal browser.
"""
import os
import re
import shutil
import sys
import zipfile

# Bundles started early: declarative services, events and the runtime.
START = {
    "org.apache.aries.spifly.dynamic.bundle": "@2:start",
    "org.apache.felix.scr": "@2:start",
    "org.eclipse.equinox.common": "@2:start",
    "org.eclipse.equinox.event": "@2:start",
    "org.eclipse.core.runtime": "@4:start",
}
# Started by the launcher itself, so not listed.
NOT_LISTED = {"org.eclipse.osgi", "org.eclipse.equinox.launcher"}
MERGED_BUNDLE = "org.apache.batik.css"
MERGED_VERSION = "1.20.0"


def manifest(jar):
    """The main attributes of a jar's manifest, continuation lines joined."""
    with zipfile.ZipFile(jar) as z:
        try:
            text = z.read("META-INF/MANIFEST.MF").decode("utf-8", "replace")
        except KeyError:
            return {}
    text = re.sub(r"\r?\n ", "", text)
    headers = {}
    for line in text.splitlines():
        if ":" in line:
            name, value = line.split(":", 1)
            headers.setdefault(name.strip(), value.strip())
    return headers


def merge(jars, plugins):
    """One bundle that holds the classes of the jars and exports all their packages."""
    packages = set()
    target = os.path.join(plugins, "%s_%s.jar" % (MERGED_BUNDLE, MERGED_VERSION))
    with zipfile.ZipFile(target, "w", zipfile.ZIP_DEFLATED) as out:
        names = set()
        for jar in jars:
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.startswith("META-INF/") or entry.endswith("/") or entry in names:
                        continue
                    names.add(entry)
                    out.writestr(entry, z.read(entry))
                    if entry.endswith(".class"):
                        packages.add(entry.rsplit("/", 1)[0].replace("/", "."))
        exports = ",\n ".join(
            p + (";version=\"1.3.0\"" if p == "org.w3c.css.sac" else ";version=\"%s\"" % MERGED_VERSION)
            for p in sorted(packages))
        out.writestr("META-INF/MANIFEST.MF",
                     "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
                     "Bundle-SymbolicName: %s\nBundle-Version: %s\n"
                     "Export-Package: %s\nDynamicImport-Package: *\n\n"
                     % (MERGED_BUNDLE, MERGED_VERSION, exports))
    return MERGED_BUNDLE


def main(jars_dir, install):
    plugins = os.path.join(install, "plugins")
    shutil.rmtree(plugins, ignore_errors=True)
    os.makedirs(plugins)
    names, plain = [], []
    for name in sorted(os.listdir(jars_dir)):
        jar = os.path.join(jars_dir, name)
        if not name.endswith(".jar"):
            continue
        headers = manifest(jar)
        bsn = headers.get("Bundle-SymbolicName", "").split(";")[0].strip()
        if not bsn:
            plain.append(jar)
            continue
        version = headers.get("Bundle-Version", "0.0.0")
        if headers.get("Eclipse-BundleShape") == "dir":
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(plugins, "%s_%s" % (bsn, version)))
        else:
            shutil.copy(jar, os.path.join(plugins, "%s_%s.jar" % (bsn, version)))
        names.append(bsn)
    if plain:
        names.append(merge(plain, plugins))

    listed = [n + START.get(n, "") for n in sorted(set(names)) if n not in NOT_LISTED]
    configuration = os.path.abspath(os.path.join(install, "configuration"))
    os.makedirs(configuration, exist_ok=True)
    customization = os.path.join(configuration, "plugin_customization.ini")
    with open(customization, "w") as defaults:
        # Preferences > General > Web Browser: 0 is the internal web browser.
        defaults.write("org.eclipse.ui.browser/browser-choice=0\n")
    with open(os.path.join(configuration, "config.ini"), "w") as config:
        config.write("osgi.bundles=" + ",\\\n  ".join(listed) + "\n")
        config.write("osgi.bundles.defaultStartLevel=4\n"
                     "osgi.configuration.cascaded=false\n"
                     "eclipse.application=org.eclipse.ui.ide.workbench\n"
                     "osgi.checkConfiguration=true\n"
                     "eclipse.pluginCustomization=%s\n" % customization.replace("\\", "/"))
    print("Assembled %d bundles in %s" % (len(listed), install))


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
