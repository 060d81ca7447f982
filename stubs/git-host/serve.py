#!/usr/bin/env python3
"""Stand-in for a Git host (GitHub, GitLab or a company server) for local runs and tests.

It serves a folder of bare repositories over Git's smart HTTP protocol on 127.0.0.1 by handing
each request to `git http-backend` (the CGI program that ships with git), so JGit's ls-remote and
shallow clones work as against a real host. A repository `<root>/<owner>/<name>.git` answers at
`http://127.0.0.1:<port>/<owner>/<name>.git`: base URL `http://127.0.0.1:<port>`, repository
name `<owner>/<name>`. No authentication: every repository is public.

Usage: python3 stubs/git-host/serve.py --root ./data/git-host --port 8091
Make a repository: git init --bare <root>/acme/tools.git, then push to it.
"""
import argparse
import os
import subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = "."


class GitBackendHandler(BaseHTTPRequestHandler):

    def _read_body(self):
        # JGit sends larger POST bodies with chunked transfer encoding and no Content-Length.
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            chunks = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return b"".join(chunks)
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def _run_backend(self):
        path, _, query = self.path.partition("?")
        body = self._read_body()
        length = len(body)
        env = dict(os.environ,
                   GIT_PROJECT_ROOT=ROOT,
                   GIT_HTTP_EXPORT_ALL="1",
                   REQUEST_METHOD=self.command,
                   PATH_INFO=path,
                   QUERY_STRING=query,
                   CONTENT_TYPE=self.headers.get("Content-Type", ""),
                   CONTENT_LENGTH=str(length),
                   REMOTE_ADDR=self.client_address[0])
        if self.headers.get("Content-Encoding"):
            env["HTTP_CONTENT_ENCODING"] = self.headers["Content-Encoding"]
        if self.headers.get("Git-Protocol"):
            env["GIT_PROTOCOL"] = self.headers["Git-Protocol"]
        result = subprocess.run(["git", "http-backend"], input=body, env=env, capture_output=True)
        head, _, payload = result.stdout.partition(b"\r\n\r\n")
        if not _:
            head, _, payload = result.stdout.partition(b"\n\n")
        status, headers = 200, []
        for line in head.decode("latin-1").splitlines():
            name, _, value = line.partition(":")
            if name.lower() == "status":
                status = int(value.strip().split()[0])
            elif name:
                headers.append((name, value.strip()))
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    do_GET = _run_backend
    do_POST = _run_backend


def main():
    global ROOT
    parser = argparse.ArgumentParser(description="Git host stand-in (smart HTTP through git http-backend)")
    parser.add_argument("--root", required=True, help="folder holding <owner>/<name>.git bare repositories")
    parser.add_argument("--port", type=int, default=8091)
    args = parser.parse_args()
    os.makedirs(args.root, exist_ok=True)
    ROOT = os.path.abspath(args.root)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), GitBackendHandler)
    print(f"git host stand-in serving {ROOT} on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
