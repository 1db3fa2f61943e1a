#!/usr/bin/env python3
"""Stand-in for the REST services (nortadorRestServicesUrl), with Python's standard library only.

The caller is the `sub` claim of the Bearer token (a JWT from the sign-in stand-in, read, not checked);
calls without a token get 401, except the public files and the unauthorised log upload.
  POST features/flags {project}          -> the project's flags from data/features.json
  GET  settings?component=METADATA       -> {"metadata": the caller's entry in data/settings.json, else the token's locale}
  GET  location/timezone?text=           -> {"timezone": the zone of the Python zone list whose city matches the text}
  POST feedback {sentiment, event}       -> stored in data/feedback.jsonl; {"sessionId"}
  sessions, sessions/state/active, sessions/<id>/activities[/<aid>] -> the caller's class sessions, kept in memory
  GET  routine-service/routines/desktopapp -> the caller's shortcuts from data/routines.json
  POST workflows                         -> the caller's workflows from data/workflows.json
  POST logging/<type> {file_key}         -> {"upload_url"}: a PUT to that URL stores the file under data/uploads/<type>/
  GET  app-repository/..., firmware/...  -> files under data/
  GET  browser/open-url|search-url|weather-url, POST browser/tab-id|bookmark-id -> URLs and ids made from the text
  POST images/describe {image_base64}    -> plain stand-in for the AI: says what kind of picture it got and its size,
                                            with a search address for that
Start: python3 stubs/rest/rest_server.py [port] [data dir]   (default 8090, stubs/rest/data)
"""
import base64
import json
import os
import re
import struct
import sys
import threading
import uuid
import zoneinfo
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote_plus, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
DATA = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "data"))
BASE = f"http://localhost:{PORT}"
PUBLIC = ("app-repository/", "firmware/", "uploads/", "logging/unauthorised")
sessions = {}  # sub -> {"active": id, "sessions": {id: [activity]}}
lock = threading.Lock()


def load(name, default):
    try:
        with open(os.path.join(DATA, name), encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return default


def claims(header):
    if not header or not header.startswith("Bearer "):
        return None
    try:
        payload = header[7:].split(".")[1]
        return json.loads(base64.urlsafe_b64decode(payload + "=" * (-len(payload) % 4)))
    except (IndexError, ValueError):
        return None


def find_zone(text):
    wanted = re.sub(r"\s+", "_", text.strip()).lower()
    zones = sorted(zoneinfo.available_timezones())
    for match in (lambda z: z.lower().rsplit("/", 1)[-1] == wanted, lambda z: wanted in z.lower()):
        found = [z for z in zones if match(z)]
        if found:
            return found[0]
    return None


def image_description(data):
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        width, height = struct.unpack(">II", data[16:24])
        return f"A PNG picture of {width} by {height} pixels"
    if data[:2] == b"\xff\xd8":
        i = 2
        while i + 9 < len(data):
            marker, size = data[i + 1], struct.unpack(">H", data[i + 2:i + 4])[0]
            if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
                height, width = struct.unpack(">HH", data[i + 5:i + 9])
                return f"A JPEG picture of {width} by {height} pixels"
            i += 2 + size
        return "A JPEG picture"
    return f"A picture of {len(data)} bytes"


def matching_ids(text, items):
    words = text.lower().split()
    return [item.get("tabId", item.get("id")) for item in items
            if all(w in (str(item.get("title", "")) + " " + str(item.get("url", ""))).lower() for w in words)]


def url_for(text, site=None):
    text = text.strip()
    if not site and " " not in text and "." in text:
        return text if "://" in text else "https://" + text
    return f"{BASE}/search?q={quote_plus(text)}" + (f"&site={quote_plus(site)}" if site else "")


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body=None, ctype="application/json"):
        data = b"" if body is None else (body if isinstance(body, bytes) else
                                         (body if isinstance(body, str) else json.dumps(body)).encode())
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")  # each connection serves one request
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def route(self, method):
        url = urlsplit(self.path)
        path, query = url.path.strip("/"), {k: v[0] for k, v in parse_qs(url.query).items()}
        user = claims(self.headers.get("Authorization"))
        if user is None and not path.startswith(PUBLIC):
            return self.send(401, {"message": "missing or malformed bearer token"})
        sub = (user or {}).get("sub", "anonymous")
        handler = getattr(self, method.lower() + "_" + path.split("/")[0].replace("-", "_"), None)
        if handler is None:
            return self.send(404, {"message": f"no {method} {path}"})
        handler(path, query, sub, user or {})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PATCH(self):
        self.route("PATCH")

    def do_PUT(self):
        self.route("PUT")

    # features/flags
    def post_features(self, path, query, sub, user):
        project = json.loads(self.body() or b"{}").get("project")
        self.send(200, load("features.json", {}).get(project, {}))

    # settings?component=METADATA
    def get_settings(self, path, query, sub, user):
        if query.get("component") != "METADATA":
            return self.send(400, {"message": "unknown component"})
        metadata = load("settings.json", {}).get(sub) or {"locale": user.get("locale", "en-US")}
        self.send(200, {"metadata": metadata})

    # location/timezone?text=
    def get_location(self, path, query, sub, user):
        self.send(200, {"timezone": find_zone(query.get("text", ""))})

    def post_feedback(self, path, query, sub, user):
        entry = json.loads(self.body())
        session_id = str(uuid.uuid4())
        with lock, open(os.path.join(DATA, "feedback.jsonl"), "a", encoding="utf-8") as f:
            f.write(json.dumps({"sessionId": session_id, "user": sub, **entry}) + "\n")
        self.send(200, {"sessionId": session_id})

    def get_sessions(self, path, query, sub, user):
        parts = path.split("/")
        with lock:
            mine = sessions.setdefault(sub, {"active": None, "sessions": {}})
            if parts[1:] == ["state", "active"]:
                return self.send(200, {"id": mine["active"]}) if mine["active"] else self.send(404, {"message": "no active session"})
            if len(parts) == 3 and parts[2] == "activities" and parts[1] in mine["sessions"]:
                return self.send(200, [{"id": a["id"], "type": a["type"]} for a in mine["sessions"][parts[1]]])
        self.send(404, {"message": "no such session"})

    def post_sessions(self, path, query, sub, user):
        parts, body = path.split("/"), json.loads(self.body() or b"{}")
        with lock:
            mine = sessions.setdefault(sub, {"active": None, "sessions": {}})
            if len(parts) == 1:
                new_id = str(uuid.uuid4())
                mine["sessions"][new_id], mine["active"] = [], new_id
                return self.send(200, {"id": new_id})
            if len(parts) == 3 and parts[2] == "activities" and parts[1] in mine["sessions"]:
                activity = {"id": str(uuid.uuid4()), "type": body.get("type"), "content": body.get("content")}
                mine["sessions"][parts[1]].append(activity)
                return self.send(200, {"id": activity["id"]})
        self.send(404, {"message": "no such session"})

    def patch_sessions(self, path, query, sub, user):
        parts, body = path.split("/"), json.loads(self.body() or b"{}")
        with lock:
            for activity in sessions.get(sub, {"sessions": {}})["sessions"].get(parts[1], []) if len(parts) == 4 else []:
                if activity["id"] == parts[3]:
                    activity["content"] = body.get("content")
                    return self.send(200, {"id": activity["id"]})
        self.send(404, {"message": "no such activity"})

    # routine-service/routines/desktopapp
    def get_routine_service(self, path, query, sub, user):
        if path != "routine-service/routines/desktopapp":
            return self.send(404, {"message": "unknown routine set"})
        self.send(200, load("routines.json", {}).get(sub, {"actions": {}}))

    # workflows
    def post_workflows(self, path, query, sub, user):
        self.send(200, load("workflows.json", {}).get(sub, []))

    # logging/<type> and logging/unauthorised: presigned upload URLs
    def post_logging(self, path, query, sub, user):
        kind = path.split("/", 1)[1] if "/" in path else ""
        key = json.loads(self.body()).get("file_key", "")
        if not kind or not key or ".." in kind + key:
            return self.send(400, {"message": "type and file_key are required"})
        self.send(200, {"upload_url": f"{BASE}/uploads/{quote_plus(kind)}/{quote_plus(key)}"})

    def put_uploads(self, path, query, sub, user):
        parts = path.split("/")
        if len(parts) != 3 or ".." in parts[1:] or "" in parts[1:]:
            return self.send(400, {"message": "bad upload path"})
        folder = os.path.join(DATA, "uploads", parts[1])
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, parts[2]), "wb") as f:
            f.write(self.body())
        self.send(200)

    def get_files(self, path):
        full = os.path.realpath(os.path.join(DATA, path))
        if not full.startswith(DATA + os.sep) or not os.path.isfile(full):
            return self.send(404, {"message": "no such file"})
        with open(full, "rb") as f:
            self.send(200, f.read(), "application/json" if full.endswith(".json") else "text/plain")

    def get_app_repository(self, path, query, sub, user):
        self.get_files(path)

    def get_firmware(self, path, query, sub, user):
        self.get_files(path)

    def get_browser(self, path, query, sub, user):
        kind, text = path.split("/", 1)[-1], query.get("text", "")
        if kind == "open-url":
            return self.send(200, {"value": url_for(text)})
        if kind == "search-url":
            return self.send(200, {"value": url_for(text + (" " + query["type"] if "type" in query else ""), query.get("site"))})
        if kind == "weather-url":
            place = query.get("location") or "here"
            return self.send(200, {"value": f"{BASE}/weather?location={quote_plus(place)}&day={quote_plus(query.get('day') or 'today')}"})
        self.send(404, {"message": "unknown browser search"})

    def post_browser(self, path, query, sub, user):
        if path.split("/", 1)[-1] not in ("tab-id", "bookmark-id"):
            return self.send(404, {"message": "unknown browser search"})
        self.send(200, {"value": matching_ids(query.get("text", ""), json.loads(self.body() or b"[]"))})

    # images/describe
    def post_images(self, path, query, sub, user):
        description = image_description(base64.b64decode(json.loads(self.body())["image_base64"]))
        self.send(200, {"text": description, "type": "image", "transcription": None, "imageUrl": url_for(description)})


if __name__ == "__main__":
    print(f"REST stand-in on {BASE}, data in {DATA} ({datetime.now(timezone.utc):%H:%M:%S} UTC)", flush=True)
    ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
