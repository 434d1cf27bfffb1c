#!/usr/bin/env python3
"""Writes every data file of the game under src/main/resources (the /bin/*.bin records and the
placeholder images).  Run from anywhere:  python3 tools/gendata.py [module ...]
Each module of tools/gen/ writes its own files; with no argument all of them run."""
import importlib
import os
import sys

MODULES = ['images', 'music', 'items', 'anim', 'world', 'script']

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, '..', 'src', 'main', 'resources')

if __name__ == '__main__':
    sys.path.insert(0, HERE)
    for name in sys.argv[1:] or MODULES:
        importlib.import_module('gen.' + name).write(os.path.normpath(RES))
        print('wrote', name)
