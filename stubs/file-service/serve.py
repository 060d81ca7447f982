#!/usr/bin/env python3
"""Local stand-in for the file service that FileServiceClient talks to.

A small working replacement (Python 3 standard library only) for the separate file service
behind /internal/files/...: it stores uploaded blobs on disk under --root, gives each blob a
32-hex uuid whose first character is its kind (f = file, a = archive, e = archive entry, as
BlobKind.fromUuid expects), unpacks an uploaded zip into entries when asked, lists entries and
streams preview and download with Content-Type, Content-Disposition and Content-Length.

Only the calls FileServiceClient makes are served:
  POST   /internal/files/upload                  multipart: bucket, prefix, fileName, file
  POST   /internal/files/upload-archive          multipart: ... + extractArchive (true|false)
  GET    /internal/files/{uuid}                  detail
  GET    /internal/files/{uuid}/entries          entries of an archive (unpacks it if needed)
  GET    /internal/files/{uuid}/preview          inline bytes   (also /versions/{n}/preview)
  GET    /internal/files/{uuid}/download         attachment     (also /versions/{n}/download)
  DELETE /internal/files/{uuid}                  deletes a blob (and an archive's entries)
  POST   /internal/files/resolve-uri             JSON {"uri": "file://<uuid>[/versions/<n>]"}
JSON calls need the X-Internal-Token header given by --token and answer {code, message, data};
preview and download are not token-checked (the client sends no token there). Each blob has a
single version, 1.

Start:  python3 stubs/file-service/serve.py --root /tmp/asdm-file-service --port 8094 --token local-file-service-token
"""
import argparse
import email.parser
import email.policy
import io
import json
import mimetypes
import os
import re
import secrets
import threading
import urllib.parse
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
UUID_RE = r"([0-9a-f]{32})"


class Store:
    """Blobs live in <root>/blobs/<uuid>, their metadata in <root>/meta/<uuid>.json."""

    def __init__(self, root):
        self.root = os.path.abspath(root)
        os.makedirs(os.path.join(self.root, "blobs"), exist_ok=True)
        os.makedirs(os.path.join(self.root, "meta"), exist_ok=True)

    def blob_path(self, uuid):
        return os.path.join(self.root, "blobs", uuid)

    def meta_path(self, uuid):
        return os.path.join(self.root, "meta", uuid + ".json")

    def new_uuid(self, kind):
        return kind + secrets.token_hex(16)[:31]

    def put(self, kind, data, meta):
        uuid = self.new_uuid(kind)
        with open(self.blob_path(uuid), "wb") as f:
            f.write(data)
        meta = dict(meta, uuid=uuid, size=len(data), status="ACTIVE")
        self.save_meta(meta)
        return meta

    def save_meta(self, meta):
        with open(self.meta_path(meta["uuid"]), "w", encoding="utf-8") as f:
            json.dump(meta, f)

    def get(self, uuid):
        try:
            with open(self.meta_path(uuid), encoding="utf-8") as f:
                meta = json.load(f)
        except FileNotFoundError:
            return None
        return meta if meta.get("status") == "ACTIVE" else None

    def read(self, uuid):
        with open(self.blob_path(uuid), "rb") as f:
            return f.read()

    def delete(self, uuid):
        meta = self.get(uuid)
        if meta is None:
            return False
        for child in meta.get("entryUuids", []):
            self.delete(child)
        meta["status"] = "DELETED"
        self.save_meta(meta)
        try:
            os.remove(self.blob_path(uuid))
        except FileNotFoundError:
            pass
        return True

    def extract(self, archive):
        """Unpacks an archive's zip into entry blobs once; returns the entry metadata list."""
        if archive.get("entryUuids"):
            return [m for m in (self.get(u) for u in archive["entryUuids"]) if m]
        entries = []
        with zipfile.ZipFile(io.BytesIO(self.read(archive["uuid"]))) as zf:
            for info in zf.infolist():
                if info.is_dir():
                    continue
                path = info.filename.replace("\\", "/").lstrip("/")
                if not path or ".." in path.split("/"):
                    continue
                entries.append(self.put("e", zf.read(info), {
                    "bucket": archive["bucket"], "prefix": archive["prefix"],
                    "name": path.rsplit("/", 1)[-1], "entryPath": path,
                    "contentType": guess_type(path), "blobKind": "ENTRY",
                    "parent": archive["uuid"]}))
        archive["entryUuids"] = [e["uuid"] for e in entries]
        self.save_meta(archive)
        return entries


def guess_type(name):
    if name.lower().endswith(".md"):
        return "text/markdown"
    return mimetypes.guess_type(name)[0] or "application/octet-stream"


def file_uri(uuid):
    return "file://" + uuid


def entry_view(m):
    return {"uuid": m["uuid"], "blobKind": "ENTRY", "fileUri": file_uri(m["uuid"]),
            "entryPath": m["entryPath"], "size": m["size"], "contentType": m["contentType"]}


def blob_view(m):
    return {"bucket": m["bucket"], "prefix": m["prefix"], "uuid": m["uuid"],
            "blobKind": m["blobKind"], "name": m["name"], "contentType": m["contentType"],
            "size": m["size"], "fileUri": file_uri(m["uuid"])}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None
    token = None

    def log_message(self, fmt, *args):
        print("file-service stub: " + fmt % args, flush=True)

    # ---- replies -------------------------------------------------------------------------
    def send_json(self, status, code, message, data=None):
        body = json.dumps({"code": code, "message": message, "data": data}).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def ok(self, data):
        self.send_json(200, 200, "success", data)

    def fail(self, status, message):
        self.send_json(status, status, message)

    def authorized(self):
        if self.headers.get("X-Internal-Token") != self.token:
            self.fail(401, "invalid internal token")
            return False
        return True

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    # ---- routing -------------------------------------------------------------------------
    def do_GET(self):
        path = urllib.parse.urlparse(self.path).path
        m = re.fullmatch(r"/internal/files/" + UUID_RE + r"(?:/versions/(\d+))?/(preview|download)", path)
        if m:
            return self.stream(m.group(1), m.group(2), m.group(3) == "download")
        m = re.fullmatch(r"/internal/files/" + UUID_RE + r"/entries", path)
        if m:
            return self.entries(m.group(1))
        m = re.fullmatch(r"/internal/files/" + UUID_RE, path)
        if m:
            return self.detail(m.group(1))
        self.fail(404, "not found: " + path)

    def do_POST(self):
        path = urllib.parse.urlparse(self.path).path
        if path == "/internal/files/upload":
            return self.upload(archive=False)
        if path == "/internal/files/upload-archive":
            return self.upload(archive=True)
        if path == "/internal/files/resolve-uri":
            return self.resolve_uri()
        self.read_body()
        self.fail(404, "not found: " + path)

    def do_DELETE(self):
        path = urllib.parse.urlparse(self.path).path
        m = re.fullmatch(r"/internal/files/" + UUID_RE, path)
        if not m:
            return self.fail(404, "not found: " + path)
        if not self.authorized():
            return
        with LOCK:
            deleted = self.store.delete(m.group(1))
        if not deleted:
            return self.fail(404, "file not found")
        self.ok(None)

    # ---- handlers ------------------------------------------------------------------------
    def upload(self, archive):
        body = self.read_body()
        if not self.authorized():
            return
        ctype = self.headers.get("Content-Type", "")
        if not ctype.startswith("multipart/form-data"):
            return self.fail(400, "multipart/form-data expected")
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
        fields, file_part = {}, None
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if part.get_filename() is not None:
                file_part = part
            else:
                fields[name] = part.get_payload(decode=True).decode("utf-8")
        if file_part is None:
            return self.fail(400, "file part is required")
        data = file_part.get_payload(decode=True) or b""
        name = fields.get("fileName") or file_part.get_filename() or "file"
        content_type = file_part.get_content_type() or guess_type(name)
        meta = {"bucket": fields.get("bucket") or "", "prefix": fields.get("prefix") or "",
                "name": name, "contentType": content_type}
        is_zip = archive and zipfile.is_zipfile(io.BytesIO(data))
        with LOCK:
            if not is_zip:
                stored = self.store.put("f", data, dict(meta, blobKind="FILE"))
                return self.ok(blob_view(stored))
            stored = self.store.put("a", data, dict(meta, blobKind="ARCHIVE"))
            entries = []
            if fields.get("extractArchive", "true").lower() == "true":
                try:
                    entries = self.store.extract(stored)
                except zipfile.BadZipFile as e:
                    return self.fail(400, "bad zip: %s" % e)
        reply = blob_view(stored)
        reply["entryCount"] = len(entries)
        reply["entries"] = [entry_view(e) for e in entries]
        self.ok(reply)

    def detail(self, uuid):
        if not self.authorized():
            return
        meta = self.store.get(uuid)
        if meta is None:
            return self.fail(404, "file not found")
        data = blob_view(meta)
        data.update(isDirectory=False, status=meta["status"],
                    entries=[entry_view(e) for e in (self.store.get(u) for u in meta.get("entryUuids", [])) if e])
        self.ok(data)

    def entries(self, uuid):
        if not self.authorized():
            return
        meta = self.store.get(uuid)
        if meta is None:
            return self.fail(404, "file not found")
        if meta["blobKind"] != "ARCHIVE":
            return self.fail(400, "not an archive")
        with LOCK:
            entries = self.store.extract(meta)
        self.ok([entry_view(e) for e in entries])

    def resolve_uri(self):
        body = self.read_body()
        if not self.authorized():
            return
        try:
            uri = json.loads(body or b"{}").get("uri") or ""
        except ValueError:
            return self.fail(400, "JSON body expected")
        m = re.fullmatch(r"file://" + UUID_RE + r"(?:/versions/(\d+))?", uri.strip(), re.I)
        if not m:
            return self.fail(400, "unsupported file URI: " + uri)
        meta = self.store.get(m.group(1).lower())
        if meta is None or (m.group(2) and m.group(2) != "1"):
            return self.fail(404, "file not found")
        data = blob_view(meta)
        data.update(versionNo=1, entryPath=meta.get("entryPath"), isDirectory=False,
                    isArchiveEntry=meta["blobKind"] == "ENTRY", status=meta["status"])
        self.ok(data)

    def stream(self, uuid, version, attachment):
        meta = self.store.get(uuid)
        if meta is None or (version is not None and version != "1"):
            return self.fail(404, "file not found")
        data = self.store.read(uuid)
        quoted = urllib.parse.quote(meta["name"])
        disposition = "attachment" if attachment else "inline"
        self.send_response(200)
        self.send_header("Content-Type", meta["contentType"])
        self.send_header("Content-Disposition",
                         '%s; filename="%s"; filename*=UTF-8\'\'%s' % (disposition, meta["name"].replace('"', "'"), quoted))
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description="file service stand-in")
    ap.add_argument("--root", required=True, help="folder the blobs are stored in")
    ap.add_argument("--port", type=int, default=8094)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--token", default="local-file-service-token", help="expected X-Internal-Token")
    args = ap.parse_args()
    Handler.store = Store(args.root)
    Handler.token = args.token
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("file-service stub on http://%s:%d root=%s" % (args.host, server.server_port, Handler.store.root), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
