#!/usr/bin/env python3
"""Stand-in for GitHub's REST API (api.github.com) for local runs and tests.

It serves real files from a local folder laid out as repositories: the folder
`<root>/<owner>/<repo>/` is the content of repository `<owner>/<repo>` (one branch; `?ref=` is
accepted and ignored). Point the program at it with app.github.api-base-url=http://127.0.0.1:<port>.

Routes (add more to ROUTES; the workspace/pipeline issue adds the Actions calls there):
  GET /repos/{owner}/{repo}/contents[/{path}]  directory listing (JSON array) or one file
                                                (JSON object, content base64), as GitHub does
  GET /raw/{owner}/{repo}/{ref}/{path}          the raw file; every download_url points here
Unknown repositories, paths and routes answer 404 {"message": "Not Found"}. No authentication:
an Authorization header is accepted and ignored.

Usage: python3 stubs/github/serve.py --root ./data/github --port 8097
"""
import argparse
import base64
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote, urlsplit

ROOT = "."


def repo_dir(owner, repo):
    path = os.path.join(ROOT, owner, repo)
    return path if os.path.isdir(path) else None


def safe_join(base, rel):
    """Joins rel under base; None when it would leave base."""
    full = os.path.normpath(os.path.join(base, rel)) if rel else base
    return full if full == base or full.startswith(base + os.sep) else None


def entry(handler, owner, repo, rel, full):
    base = f"http://{handler.headers.get('Host', '127.0.0.1')}"
    is_dir = os.path.isdir(full)
    item = {
        "name": os.path.basename(rel),
        "path": rel,
        "sha": "0" * 40,
        "size": 0 if is_dir else os.path.getsize(full),
        "type": "dir" if is_dir else "file",
        "url": f"{base}/repos/{owner}/{repo}/contents/{quote(rel)}",
        "download_url": None if is_dir else f"{base}/raw/{owner}/{repo}/main/{quote(rel)}",
    }
    return item


def contents(handler, owner, repo, rel):
    base = repo_dir(owner, repo)
    full = safe_join(base, rel) if base else None
    if not full or not os.path.exists(full):
        return handler.send_json(404, {"message": "Not Found"})
    if os.path.isdir(full):
        names = sorted(n for n in os.listdir(full) if n != ".git")
        items = [entry(handler, owner, repo, "/".join(p for p in (rel, n) if p), os.path.join(full, n))
                 for n in names]
        # GitHub lists directories and files together, sorted by name.
        return handler.send_json(200, items)
    item = entry(handler, owner, repo, rel, full)
    with open(full, "rb") as f:
        item["content"] = base64.encodebytes(f.read()).decode("ascii")
    item["encoding"] = "base64"
    return handler.send_json(200, item)


def raw(handler, owner, repo, _ref, rel):
    base = repo_dir(owner, repo)
    full = safe_join(base, rel) if base else None
    if not full or not os.path.isfile(full):
        return handler.send_json(404, {"message": "Not Found"})
    with open(full, "rb") as f:
        body = f.read()
    handler.send_response(200)
    handler.send_header("Content-Type", "application/octet-stream")
    handler.send_header("Content-Length", str(len(body)))
    handler.end_headers()
    handler.wfile.write(body)


# (method, path pattern, handler). Groups are passed to the handler, URL-decoded.
ROUTES = [
    ("GET", r"/repos/([^/]+)/([^/]+)/contents/?(.*)", contents),
    ("GET", r"/raw/([^/]+)/([^/]+)/([^/]+)/(.+)", raw),
]


class GitHubHandler(BaseHTTPRequestHandler):

    def send_json(self, status, payload):
        body = json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def dispatch(self):
        path = urlsplit(self.path).path
        for method, pattern, handler in ROUTES:
            m = re.fullmatch(pattern, path)
            if method == self.command and m:
                return handler(self, *(unquote(g).strip("/") for g in m.groups()))
        return self.send_json(404, {"message": "Not Found"})

    do_GET = dispatch
    do_POST = dispatch
    do_PUT = dispatch
    do_PATCH = dispatch
    do_DELETE = dispatch


def main():
    global ROOT
    parser = argparse.ArgumentParser(description="GitHub REST API stand-in")
    parser.add_argument("--root", required=True, help="folder holding <owner>/<repo>/ content")
    parser.add_argument("--port", type=int, default=8097)
    args = parser.parse_args()
    os.makedirs(args.root, exist_ok=True)
    ROOT = os.path.abspath(args.root)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), GitHubHandler)
    print(f"GitHub stand-in serving {ROOT} on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
