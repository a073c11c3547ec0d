"""Stand-in for the signage content backend: device registration, playlists, heartbeats,
events, remote commands, screenshots and app updates for the Android player, served from a
content folder the operator edits (DATA/playlist.json, DATA/media/, DATA/update/) plus a tiny
operator API under /admin/. State lives in memory; screenshots are written to DATA/state/.

    python3 stubs/backend.py [--port N] [--data DIR] [--provision CODE ...]

Prints one line when ready: "backend listening on http://127.0.0.1:PORT/api/".
"""
import argparse, copy, hashlib, json, mimetypes, os, secrets, sys, threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

LOCK = threading.Lock()
S = {"devices": {}, "tokens": {}, "events": [], "results": [], "screenshots": [],
     "commands": [], "next_cmd": 1}
DATA = ""


def now():
    return datetime.now(timezone.utc).isoformat(timespec="seconds").replace("+00:00", "Z")


def sha256_file(path):
    h = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(1 << 16), b""):
            h.update(chunk)
    return h.hexdigest()


def safe_file(folder, name):
    """Path of `name` inside `folder`, or None if absent or escaping it."""
    name = unquote(name)
    if not name or "/" in name or "\\" in name or name in (".", "..") or "\x00" in name:
        return None
    path = os.path.join(folder, name)
    return path if os.path.isfile(path) else None


def build_content(base):
    """Operator's playlist.json with relative media urls made absolute and checksums filled.
    Returns (content dict, version int)."""
    try:
        with open(os.path.join(DATA, "playlist.json"), "rb") as f:
            raw = f.read()
    except FileNotFoundError:
        raw = b""
    doc = json.loads(raw) if raw.strip() else {}
    digest = hashlib.sha256(raw)
    media_dir = os.path.join(DATA, "media")

    def fix(entry):
        if not isinstance(entry, dict) or not isinstance(entry.get("url"), str):
            return
        url = entry["url"]
        if url.startswith(("http://", "https://")):
            return
        name = url.lstrip("/")
        if name.startswith("media/"):
            name = name[len("media/"):]
        entry["url"] = base + "media/" + name
        path = safe_file(media_dir, name)
        if path:
            entry["checksum"] = sha256_file(path)
            entry["file_size"] = os.path.getsize(path)
            digest.update(entry["checksum"].encode())
        else:
            digest.update(b"missing:" + name.encode())

    for m in doc.get("flat_playlist") or []:
        fix(m)
    for pl in (doc.get("playlist_group") or {}).get("playlists") or []:
        for m in pl.get("media") or []:
            fix(m)
        for it in pl.get("items") or []:
            fix(it)
    for lay in doc.get("layouts") or []:
        for zone in lay.get("zones") or []:
            media = (zone.get("widget_config") or {}).get("media")
            for m in media if isinstance(media, list) else [media]:
                fix(m)
    content = {k: doc.get(k) for k in ("playlist_group", "flat_playlist", "layouts")}
    return content, int(digest.hexdigest()[:7], 16)


def summary(dev):
    return {"device_code": dev["code"], "device_name": dev["name"], "status": dev["status"]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "signage-stub/1"

    def log_request(self, code="-", size="-"):
        sys.stderr.write("%s %s -> %s\n" % (self.command, self.path, code))

    # ---------------------------------------------------------------- plumbing
    def base(self):
        return "http://127.0.0.1:%d/" % self.server.server_address[1]

    def send_json(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_file(self, path, head=False):
        if not path:
            return self.send_json(404, {"success": False, "message": "not found"})
        ctype = mimetypes.guess_type(path)[0] or "application/octet-stream"
        if path.endswith(".apk"):
            ctype = "application/vnd.android.package-archive"
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(os.path.getsize(path)))
        self.end_headers()
        if not head:
            with open(path, "rb") as f:
                while chunk := f.read(1 << 16):
                    self.wfile.write(chunk)

    def json_body(self):
        try:
            obj = json.loads(self.body or b"{}")
            return obj if isinstance(obj, dict) else {}
        except ValueError:
            return {}

    def device(self):
        """The device owning the bearer token (caller holds LOCK), or None."""
        auth = self.headers.get("Authorization", "")
        code = S["tokens"].get(auth[7:].strip()) if auth.startswith("Bearer ") else None
        return S["devices"].get(code)

    def gate(self, dev, claimed):
        """403 body for a disabled device or a mismatched device_code, else None."""
        if claimed and claimed != dev["code"]:
            return {"success": False, "reason": "unknown_device",
                    "message": "device_code does not match token"}
        if dev["status"] == "disabled":
            return {"success": False, "reason": dev.get("reason") or "device_disabled",
                    "message": dev.get("message") or "Device disabled by operator"}
        return None

    # ---------------------------------------------------------------- dispatch
    def do_HEAD(self):
        self.do_GET(head=True)

    def do_GET(self, head=False):
        self.body = b""
        self.route("GET", head)

    def do_POST(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            self.body = b""
            while n := int(self.rfile.readline().split(b";")[0].strip() or b"0", 16):
                self.body += self.rfile.read(n)
                self.rfile.readline()
            while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                pass
        else:
            n = int(self.headers.get("Content-Length") or 0)
            self.body = self.rfile.read(n) if n > 0 else b""
        self.route("POST")

    def route(self, method, head=False):
        u = urlsplit(self.path)
        path, q = u.path, {k: v[0] for k, v in parse_qs(u.query).items()}
        try:
            if method == "GET" and path.startswith("/media/"):
                return self.send_file(safe_file(os.path.join(DATA, "media"), path[7:]), head)
            if method == "GET" and path.startswith("/update/"):
                return self.send_file(safe_file(os.path.join(DATA, "update"), path[8:]), head)
            if path.startswith("/admin/"):
                return self.admin(method, path[7:])
            if not path.startswith("/api/"):
                return self.send_json(404, {"success": False, "message": "not found"})
            ep = path[5:].rstrip("/")
            if (method, ep) == ("POST", "register"):
                return self.register()
            with LOCK:
                dev = self.device()
            if dev is None:
                return self.send_json(401, {"success": False, "message": "unauthorized"})
            fn = {("GET", "playlist"): self.playlist, ("GET", "check-update"): self.check_update,
                  ("POST", "heartbeat"): self.heartbeat, ("POST", "events"): self.events,
                  ("POST", "command-result"): self.command_result,
                  ("GET", "app-update"): self.app_update,
                  ("POST", "screenshot"): self.screenshot}.get((method, ep))
            if fn is None:
                return self.send_json(404, {"success": False, "message": "not found"})
            fn(dev, q)
        except Exception as e:  # keep the stub alive and say what broke
            self.send_json(500, {"success": False, "message": "%s: %s" % (type(e).__name__, e)})

    # ---------------------------------------------------------------- player API
    def register(self):
        b = self.json_body()
        with LOCK:
            dev = S["devices"].get(b.get("device_code"))
            if dev is None:
                return self.send_json(404, {"success": False,
                                            "message": "Device code not provisioned"})
            token = secrets.token_hex(24)
            S["tokens"][token] = dev["code"]
            dev["app_version"], dev["registered_at"] = b.get("app_version"), now()
            out = {"success": True, "device": summary(dev), "token": token,
                   "server_time": now(), "message": None}
        self.send_json(200, out)

    def playlist(self, dev, q, full=True):
        content, version = build_content(self.base())
        with LOCK:
            denied = self.gate(dev, q.get("device_code"))
            force = dev["force_refresh"]
            if full and not denied:
                dev["force_refresh"] = False
        if denied:
            return self.send_json(403, denied)
        out = {"success": True, "device": summary(dev), "version": version,
               "force_refresh": force, "server_time": now(),
               "playlist_group": None, "flat_playlist": None, "message": None}
        if full:
            out.update(content)
        self.send_json(200, out)

    def check_update(self, dev, q):
        self.playlist(dev, q, full=False)

    def heartbeat(self, dev, q):
        b = self.json_body()
        _, version = build_content(self.base())
        with LOCK:
            denied = self.gate(dev, b.get("device_code"))
            if not denied:
                dev["heartbeat"] = dict(b, received_at=now())
                mine = [c for c in S["commands"] if c["device_code"] == dev["code"]]
                S["commands"] = [c for c in S["commands"] if c["device_code"] != dev["code"]]
                refresh = b.get("playlist_version") != version or dev["force_refresh"]
        if denied:
            return self.send_json(403, denied)
        self.send_json(200, {"success": True, "refresh_required": refresh,
                             "commands": [{k: c[k] for k in ("id", "command", "payload")}
                                          for c in mine],
                             "server_time": now(), "message": None})

    def events(self, dev, q):
        with LOCK:
            S["events"].append(dict(self.json_body(), device_code=dev["code"],
                                    received_at=now()))
        self.send_json(200, {"success": True, "inserted": 1, "message": None})

    def command_result(self, dev, q):
        with LOCK:
            S["results"].append(dict(self.json_body(), device_code=dev["code"],
                                     received_at=now()))
        self.send_json(200, {"success": True})

    def app_update(self, dev, q):
        upd = os.path.join(DATA, "update")
        try:
            with open(os.path.join(upd, "update.json")) as f:
                meta = json.load(f)
        except FileNotFoundError:
            return self.send_json(200, {"update_available": False})
        name = meta.get("file") or "app.apk"
        apk = safe_file(upd, name)
        self.send_json(200, {
            "update_available": True, "force_update": bool(meta.get("force_update")),
            "version_name": meta.get("version_name"), "version_code": meta.get("version_code"),
            "download_url": self.base() + "update/" + name,
            "checksum": sha256_file(apk) if apk else None,
            "file_size": os.path.getsize(apk) if apk else None})

    def screenshot(self, dev, q):
        ctype = self.headers.get("Content-Type", "")
        boundary = next((p.split("=", 1)[1].strip().strip('"') for p in ctype.split(";")
                         if p.strip().lower().startswith("boundary=")), None)
        data = None
        if boundary:
            for part in self.body.split(b"--" + boundary.encode())[1:]:
                if part.startswith(b"--"):
                    break
                head, _, payload = part.partition(b"\r\n\r\n")
                if b'name="image"' in head:
                    data = payload[:-2] if payload.endswith(b"\r\n") else payload
        if data is None:
            return self.send_json(400, {"success": False, "path": None,
                                        "message": "multipart part 'image' missing"})
        folder = os.path.join(DATA, "state", "screenshots")
        os.makedirs(folder, exist_ok=True)
        with LOCK:
            dev["shots"] += 1
            path = os.path.join(folder, "%s-%d.jpg" % (dev["code"], dev["shots"]))
            S["screenshots"].append({"device_code": dev["code"], "path": path,
                                     "bytes": len(data), "received_at": now()})
        with open(path, "wb") as f:
            f.write(data)
        self.send_json(200, {"success": True, "path": path, "message": None})

    # ---------------------------------------------------------------- operator API
    def admin(self, method, ep):
        b = self.json_body()
        code = b.get("device_code")
        with LOCK:
            dev = S["devices"].get(code)
            if (method, ep) == ("POST", "provision"):
                if not code:
                    return self.send_json(400, {"success": False, "message": "device_code?"})
                provision(code, b.get("device_name"))
                return self.send_json(200, {"success": True, "device_code": code})
            if (method, ep) == ("GET", "state"):
                out = snapshot()
            elif method == "POST" and ep in ("command", "device", "refresh") and dev is None:
                return self.send_json(404, {"success": False, "message": "unknown device_code"})
            elif (method, ep) == ("POST", "command"):
                cid, S["next_cmd"] = S["next_cmd"], S["next_cmd"] + 1
                S["commands"].append({"id": cid, "device_code": code,
                                      "command": b.get("command"), "payload": b.get("payload")})
                return self.send_json(200, {"id": cid})
            elif (method, ep) == ("POST", "device"):
                if b.get("status") in ("active", "disabled"):
                    dev["status"] = b["status"]
                dev["reason"], dev["message"] = b.get("reason"), b.get("message")
                return self.send_json(200, {"success": True, "device": summary(dev)})
            elif (method, ep) == ("POST", "refresh"):
                dev["force_refresh"] = True
                return self.send_json(200, {"success": True})
            else:
                return self.send_json(404, {"success": False, "message": "unknown admin path"})
        out["content_version"] = build_content(self.base())[1]
        self.send_json(200, out)


def provision(code, name=None):
    dev = S["devices"].setdefault(code, {
        "code": code, "name": None, "status": "active", "reason": None, "message": None,
        "force_refresh": False, "heartbeat": None, "shots": 0})
    dev["name"] = name or dev["name"] or code


def snapshot():
    tokens = set(S["tokens"].values())
    devices = [{"device_code": d["code"], "device_name": d["name"], "status": d["status"],
                "reason": d["reason"], "message": d["message"],
                "force_refresh": d["force_refresh"], "has_token": d["code"] in tokens,
                "app_version": d.get("app_version"), "last_heartbeat": d["heartbeat"]}
               for d in S["devices"].values()]
    return copy.deepcopy({"devices": devices, "events": S["events"],
                          "command_results": S["results"], "screenshots": S["screenshots"],
                          "queued_commands": S["commands"]})


def main():
    global DATA
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                   "content"))
    ap.add_argument("--provision", action="append", default=[], metavar="CODE")
    a = ap.parse_args()
    DATA = os.path.abspath(a.data)
    for code in a.provision:
        provision(code)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print("backend listening on http://127.0.0.1:%d/api/" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
