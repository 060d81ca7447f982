#!/usr/bin/env python3
"""Stand-in for a Jenkins server for local runs and tests (pipeline servers of type jenkins).

It builds nothing: builds are folders you lay out under --root, one per job and build number.
A job "a/b" (folder a, job b) lives in `<root>/a/b/`, its build 7 in `<root>/a/b/7/`:
  build.json       optional {"building": false, "result": "SUCCESS", "timestamp": <epoch ms>,
                   "duration": <ms>}; by default the build is finished with SUCCESS, started at
                   the folder's modification time
  .workspace/...   files of the workspace execution result
  pr.json          the pull request opened by the run, e.g. {"html_url": "https://..."}
When a build folder holds .workspace/ or pr.json, the build shows one archived artifact,
asdm-workspace-exec-result.tgz, a tar.gz of those (entries ".workspace/..." and "pr.json"), as
the workspace execution Jenkinsfile archives it.

Only the calls the program makes are served, all under HTTP Basic with the --credential
user:apiToken (anything else answers 401):
  GET /api/json                                   the root object, "_class": "hudson.model.Hudson"
                                                  (PipelineServerService probes it)
  GET /job/{a}/job/{b}/{n}/api/json               the build: building, result, timestamp,
                                                  duration, url, fullDisplayName, artifacts
  GET /job/{a}/job/{b}/{n}/artifact/{path}        an archived file
Unknown jobs, builds and paths answer 404.

Usage: python3 stubs/jenkins/serve.py --root ./data/jenkins --port 8101 --credential asdm:local-jenkins-token
"""
import argparse
import base64
import io
import json
import os
import re
import tarfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

ROOT = "."
CREDENTIAL = ""
RESULT_ARTIFACT = "asdm-workspace-exec-result.tgz"


def build_dir(job_path, number):
    """The folder of build `number` of the job whose URL part is `job/a/job/b`, or None."""
    parts = job_path.strip("/").split("/")
    if len(parts) % 2 or any(p != "job" for p in parts[0::2]) or not number.isdigit():
        return None
    names = [unquote(p) for p in parts[1::2]]
    if any(n in ("", ".", "..") or "/" in n for n in names):
        return None
    path = os.path.join(ROOT, *names, number)
    return path if os.path.isdir(path) else None


def result_tgz(folder):
    """The tar.gz of the build's .workspace/ tree and pr.json, or None when it has neither."""
    members = [n for n in (".workspace", "pr.json") if os.path.exists(os.path.join(folder, n))]
    if not members:
        return None
    buf = io.BytesIO()
    with tarfile.open(fileobj=buf, mode="w:gz", format=tarfile.USTAR_FORMAT) as tar:
        for name in members:
            tar.add(os.path.join(folder, name), arcname=name)
    return buf.getvalue()


class JenkinsHandler(BaseHTTPRequestHandler):

    def send_body(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, payload):
        self.send_body(status, json.dumps(payload).encode("utf-8"), "application/json;charset=utf-8")

    def not_found(self):
        self.send_body(404, b"Not Found", "text/plain")

    def authorized(self):
        header = self.headers.get("Authorization", "")
        if not header.startswith("Basic "):
            return False
        try:
            return base64.b64decode(header[6:]).decode("utf-8") == CREDENTIAL
        except ValueError:
            return False

    def do_GET(self):
        if not self.authorized():
            self.send_response(401)
            self.send_header("WWW-Authenticate", 'Basic realm="Jenkins"')
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        path = urlsplit(self.path).path
        base = f"http://{self.headers.get('Host', '127.0.0.1')}"
        if path in ("/api/json", "/api/json/"):
            jobs = sorted(n for n in os.listdir(ROOT) if os.path.isdir(os.path.join(ROOT, n)))
            return self.send_json(200, {
                "_class": "hudson.model.Hudson",
                "mode": "NORMAL",
                "nodeDescription": "Jenkins stand-in",
                "jobs": [{"name": n, "url": f"{base}/job/{n}/"} for n in jobs],
            })
        m = re.fullmatch(r"/((?:job/[^/]+/)+)(\d+)/api/json/?", path)
        if m:
            folder = build_dir(m.group(1), m.group(2))
            if not folder:
                return self.not_found()
            meta = {}
            if os.path.isfile(os.path.join(folder, "build.json")):
                with open(os.path.join(folder, "build.json"), encoding="utf-8") as f:
                    meta = json.load(f)
            building = bool(meta.get("building", False))
            job_name = "/".join(unquote(p) for p in m.group(1).strip("/").split("/")[1::2])
            artifacts = []
            if result_tgz(folder) is not None:
                artifacts.append({"displayPath": RESULT_ARTIFACT, "fileName": RESULT_ARTIFACT,
                                  "relativePath": RESULT_ARTIFACT})
            return self.send_json(200, {
                "_class": "org.jenkinsci.plugins.workflow.job.WorkflowRun",
                "number": int(m.group(2)),
                "building": building,
                "result": None if building else meta.get("result", "SUCCESS"),
                "timestamp": meta.get("timestamp", int(os.path.getmtime(folder) * 1000)),
                "duration": meta.get("duration", 0),
                "url": f"{base}/{m.group(1)}{m.group(2)}/",
                "fullDisplayName": f"{job_name} #{m.group(2)}",
                "artifacts": artifacts,
            })
        m = re.fullmatch(r"/((?:job/[^/]+/)+)(\d+)/artifact/(.+)", path)
        if m:
            folder = build_dir(m.group(1), m.group(2))
            body = result_tgz(folder) if folder and unquote(m.group(3)) == RESULT_ARTIFACT else None
            if body is None:
                return self.not_found()
            return self.send_body(200, body, "application/octet-stream")
        return self.not_found()


def main():
    global ROOT, CREDENTIAL
    parser = argparse.ArgumentParser(description="Jenkins stand-in")
    parser.add_argument("--root", required=True, help="folder holding <job>/<build-number>/ folders")
    parser.add_argument("--port", type=int, default=8101)
    parser.add_argument("--credential", default="asdm:local-jenkins-token",
                        help="the accepted HTTP Basic user:apiToken")
    args = parser.parse_args()
    os.makedirs(args.root, exist_ok=True)
    ROOT = os.path.abspath(args.root)
    CREDENTIAL = args.credential
    server = ThreadingHTTPServer(("127.0.0.1", args.port), JenkinsHandler)
    print(f"Jenkins stand-in serving {ROOT} on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
