#!/usr/bin/env python3
"""Stand-in for GitHub's REST API (api.github.com) for local runs and tests.

It serves real files from a local folder laid out as repositories: the folder
`<root>/<owner>/<repo>/` is the content of repository `<owner>/<repo>` (one branch; `?ref=` is
accepted and ignored). Point the program at it with app.github.api-base-url=http://127.0.0.1:<port>.

Routes (add more to ROUTES):
  GET /repos/{owner}/{repo}/contents[/{path}]  directory listing (JSON array) or one file
                                                (JSON object, content base64), as GitHub does
  GET /raw/{owner}/{repo}/{ref}/{path}          the raw file; every download_url points here
Unknown repositories, paths and routes answer 404 {"message": "Not Found"}. No authentication:
an Authorization header is accepted and ignored.

GitHub Actions (GitHubPipelineService). Runs run nothing: they are folders you lay out under
`<root>/.actions/<owner>/<repo>/runs/<run-id>/`:
  run.json                       {"workflow", "status", "conclusion", "inputs", "created_at", ...};
                                 status/conclusion default to completed/success
  artifacts/<name>/...           one artifact per folder, served as a zip of the folder's content,
                                 e.g. artifacts/asdm-workspace-exec-result/.workspace/report.md
                                 and artifacts/asdm-workspace-exec-result/pr.json
A dispatch makes a new run folder (id above every existing one, at least 1001) and copies
`<root>/.actions/<owner>/<repo>/template/` into it when that folder exists, so artifacts and a
run.json (e.g. {"status": "in_progress"}) can be prepared once for every dispatched run. The
workflow file must exist in the repository content: `<root>/<owner>/<repo>/.github/workflows/`.
  POST  /repos/{o}/{r}/actions/workflows/{workflow}/dispatches  204, or 200 {workflow_run_id,
                                                                run_url, html_url} when the body
                                                                asks return_run_details
  GET   /repos/{o}/{r}/actions/workflows/{workflow}/runs        {total_count, workflow_runs}
                                                                newest first (?per_page=)
  GET   /repos/{o}/{r}/actions/runs/{run_id}                    the run
  PATCH /repos/{o}/{r}/actions/runs/{run_id}/rename             renames it ({"name"})
  GET   /repos/{o}/{r}/actions/runs/{run_id}/artifacts          {total_count, artifacts}
  GET   /repos/{o}/{r}/actions/artifacts/{artifact_id}          one artifact
  GET   /repos/{o}/{r}/actions/artifacts/{artifact_id}/zip      the artifact zip
Artifact ids are run id * 100 + position (1-based, folders sorted by name).

Usage: python3 stubs/github/serve.py --root ./data/github --port 8097
"""
import argparse
import base64
import io
import json
import os
import re
import shutil
import threading
import zipfile
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

ROOT = "."
RUNS_LOCK = threading.Lock()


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


# ---- GitHub Actions ---------------------------------------------------------------------------

def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def actions_dir(owner, repo):
    return os.path.join(ROOT, ".actions", owner, repo)


def run_dir(owner, repo, run_id):
    if not run_id.isdigit():
        return None
    path = os.path.join(actions_dir(owner, repo), "runs", run_id)
    return path if os.path.isdir(path) else None


def read_run(handler, owner, repo, run_id):
    """The run as GitHub shows it, or None."""
    path = run_dir(owner, repo, run_id)
    if not path:
        return None
    meta = {}
    meta_file = os.path.join(path, "run.json")
    if os.path.isfile(meta_file):
        with open(meta_file, encoding="utf-8") as f:
            meta = json.load(f)
    created = meta.get("created_at") or datetime.fromtimestamp(
        os.path.getmtime(path), timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
    status = meta.get("status", "completed")
    base = f"http://{handler.headers.get('Host', '127.0.0.1')}"
    return {
        "id": int(run_id),
        "name": meta.get("name", meta.get("workflow", "workflow")),
        "path": ".github/workflows/" + meta.get("workflow", "workflow.yml"),
        "status": status,
        "conclusion": meta.get("conclusion", "success") if status == "completed" else None,
        "html_url": f"{base}/{owner}/{repo}/actions/runs/{run_id}",
        "created_at": created,
        "updated_at": meta.get("updated_at", created),
        "run_started_at": meta.get("run_started_at", created),
        "head_commit": None,
    }


def artifact_dirs(owner, repo, run_id):
    """[(artifact id, name, folder)] of a run."""
    folder = os.path.join(run_dir(owner, repo, run_id) or "", "artifacts")
    if not os.path.isdir(folder):
        return []
    names = sorted(n for n in os.listdir(folder) if os.path.isdir(os.path.join(folder, n)))
    return [(int(run_id) * 100 + i + 1, n, os.path.join(folder, n)) for i, n in enumerate(names)]


def zip_folder(folder):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for dirpath, _dirs, files in os.walk(folder):
            for name in sorted(files):
                full = os.path.join(dirpath, name)
                z.write(full, os.path.relpath(full, folder).replace(os.sep, "/"))
    return buf.getvalue()


def artifact_json(handler, owner, repo, run_id, artifact_id, name, folder):
    base = f"http://{handler.headers.get('Host', '127.0.0.1')}"
    created = read_run(handler, owner, repo, run_id)["created_at"]
    return {
        "id": artifact_id,
        "name": name,
        "size_in_bytes": len(zip_folder(folder)),
        "archive_download_url": f"{base}/repos/{owner}/{repo}/actions/artifacts/{artifact_id}/zip",
        "expired": False,
        "created_at": created,
        "expires_at": "2099-01-01T00:00:00Z",
        "workflow_run": {"id": int(run_id)},
    }


def find_artifact(owner, repo, artifact_id):
    if not artifact_id.isdigit():
        return None
    run_id = str(int(artifact_id) // 100)
    for aid, name, folder in artifact_dirs(owner, repo, run_id) if run_dir(owner, repo, run_id) else []:
        if aid == int(artifact_id):
            return run_id, aid, name, folder
    return None


def dispatch_workflow(handler, owner, repo, workflow):
    base = repo_dir(owner, repo)
    if not base or not os.path.isfile(safe_join(base, ".github/workflows/" + workflow) or ""):
        return handler.send_json(404, {"message": "Not Found"})
    body = handler.read_json()
    if not isinstance(body, dict) or not body.get("ref"):
        return handler.send_json(422, {"message": "Invalid request. \"ref\" wasn't supplied."})
    runs = os.path.join(actions_dir(owner, repo), "runs")
    with RUNS_LOCK:
        os.makedirs(runs, exist_ok=True)
        ids = [int(n) for n in os.listdir(runs) if n.isdigit()]
        run_id = str(max(ids + [1000]) + 1)
        path = os.path.join(runs, run_id)
        template = os.path.join(actions_dir(owner, repo), "template")
        if os.path.isdir(template):
            shutil.copytree(template, path)
        else:
            os.makedirs(path)
    meta_file = os.path.join(path, "run.json")
    meta = {}
    if os.path.isfile(meta_file):
        with open(meta_file, encoding="utf-8") as f:
            meta = json.load(f)
    meta.update({"workflow": workflow, "ref": body["ref"], "inputs": body.get("inputs", {}), "created_at": now_iso()})
    with open(meta_file, "w", encoding="utf-8") as f:
        json.dump(meta, f, indent=2)
    if not body.get("return_run_details"):
        return handler.send_empty(204)
    run = read_run(handler, owner, repo, run_id)
    return handler.send_json(200, {
        "workflow_run_id": run["id"],
        "run_url": f"http://{handler.headers.get('Host', '127.0.0.1')}/repos/{owner}/{repo}/actions/runs/{run_id}",
        "html_url": run["html_url"],
    })


def list_workflow_runs(handler, owner, repo, workflow):
    runs_root = os.path.join(actions_dir(owner, repo), "runs")
    ids = sorted((int(n) for n in os.listdir(runs_root) if n.isdigit()), reverse=True) \
        if os.path.isdir(runs_root) else []
    runs = [r for r in (read_run(handler, owner, repo, str(i)) for i in ids)
            if r and r["path"] == ".github/workflows/" + workflow]
    per_page = int(parse_qs(urlsplit(handler.path).query).get("per_page", ["30"])[0])
    return handler.send_json(200, {"total_count": len(runs), "workflow_runs": runs[:per_page]})


def get_run(handler, owner, repo, run_id):
    run = read_run(handler, owner, repo, run_id)
    return handler.send_json(200, run) if run else handler.send_json(404, {"message": "Not Found"})


def rename_run(handler, owner, repo, run_id):
    path = run_dir(owner, repo, run_id)
    if not path:
        return handler.send_json(404, {"message": "Not Found"})
    body = handler.read_json()
    meta_file = os.path.join(path, "run.json")
    meta = {}
    if os.path.isfile(meta_file):
        with open(meta_file, encoding="utf-8") as f:
            meta = json.load(f)
    meta["name"] = (body or {}).get("name", meta.get("name"))
    with open(meta_file, "w", encoding="utf-8") as f:
        json.dump(meta, f, indent=2)
    return handler.send_json(200, {})


def run_artifacts(handler, owner, repo, run_id):
    if not run_dir(owner, repo, run_id):
        return handler.send_json(404, {"message": "Not Found"})
    items = [artifact_json(handler, owner, repo, run_id, aid, name, folder)
             for aid, name, folder in artifact_dirs(owner, repo, run_id)]
    return handler.send_json(200, {"total_count": len(items), "artifacts": items})


def get_artifact(handler, owner, repo, artifact_id):
    hit = find_artifact(owner, repo, artifact_id)
    if not hit:
        return handler.send_json(404, {"message": "Not Found"})
    return handler.send_json(200, artifact_json(handler, owner, repo, *hit))


def artifact_zip(handler, owner, repo, artifact_id):
    hit = find_artifact(owner, repo, artifact_id)
    if not hit:
        return handler.send_json(404, {"message": "Not Found"})
    body = zip_folder(hit[3])
    handler.send_response(200)
    handler.send_header("Content-Type", "application/zip")
    handler.send_header("Content-Length", str(len(body)))
    handler.end_headers()
    handler.wfile.write(body)


# (method, path pattern, handler). Groups are passed to the handler, URL-decoded.
ROUTES = [
    ("GET", r"/repos/([^/]+)/([^/]+)/contents/?(.*)", contents),
    ("GET", r"/raw/([^/]+)/([^/]+)/([^/]+)/(.+)", raw),
    ("POST", r"/repos/([^/]+)/([^/]+)/actions/workflows/([^/]+)/dispatches", dispatch_workflow),
    ("GET", r"/repos/([^/]+)/([^/]+)/actions/workflows/([^/]+)/runs", list_workflow_runs),
    ("GET", r"/repos/([^/]+)/([^/]+)/actions/runs/([^/]+)", get_run),
    ("PATCH", r"/repos/([^/]+)/([^/]+)/actions/runs/([^/]+)/rename", rename_run),
    ("GET", r"/repos/([^/]+)/([^/]+)/actions/runs/([^/]+)/artifacts", run_artifacts),
    ("GET", r"/repos/([^/]+)/([^/]+)/actions/artifacts/([^/]+)", get_artifact),
    ("GET", r"/repos/([^/]+)/([^/]+)/actions/artifacts/([^/]+)/zip", artifact_zip),
]


class GitHubHandler(BaseHTTPRequestHandler):

    def send_json(self, status, payload):
        body = json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_empty(self, status):
        self.send_response(status)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw_body = self.rfile.read(length) if length else b""
        try:
            return json.loads(raw_body or b"null")
        except ValueError:
            return None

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
