#!/usr/bin/env python3
"""Unpacks each AAR that `mvn -Paars initialize` copied into target/aar (argv[1]) into a folder of its own name."""
import os, sys, zipfile

aar_dir = sys.argv[1]
for name in os.listdir(aar_dir):
    if name.endswith('.aar'):
        out = os.path.join(aar_dir, name[:-4])
        if not os.path.exists(os.path.join(out, 'AndroidManifest.xml')):
            zipfile.ZipFile(os.path.join(aar_dir, name)).extractall(out)
        if not os.path.exists(os.path.join(out, 'classes.jar')):
            zipfile.ZipFile(os.path.join(out, 'classes.jar'), 'w').close()
