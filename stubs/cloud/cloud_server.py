#!/usr/bin/env python3
"""Stand-in for the cloud websocket service (cloudUrl), python3 standard library only.

It speaks the JSON the client core sends and reads:
  SPACE_CREATE / SPACE_JOIN -> {"spaceId": ...}; SPACE_TENANT_PARTIAL_UPDATE, SPACE_TENANTS_DELETE and
  AGENT_CONTEXT_UPDATE are stored; GET_TENANTS_AGENTS_SPI -> {"agents": {name: {name, version, locations}}};
  GET_AUDIO_ENCRYPTION_KEY -> {"publicKey": base64 X.509 RSA key}; UTT_AUDIO_STREAM is counted, and at
  END_AUDIO_STREAM the transcript (ASR_FINAL, POST_PROCESSED) is sent back; AGENT_MESSAGE is passed on
  to the client it is addressed to.
The handshake needs "authorization: Bearer <token>" (else 403); "client-id" names the client.
Lines typed on stdin are sent to the newest client (type "help" for the list), e.g.
  intent Help HELP
  action textToSpeech SPEAK {"text": "hello"}
Start: python3 stubs/cloud/cloud_server.py [port]   (default 3000, as cloudUrl ws://localhost:3000)
"""
import base64
import hashlib
import itertools
import json
import secrets
import socketserver
import sys
import threading
import uuid

MAX_PAYLOAD = 128 * 1024
GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

lock = threading.Lock()
clients = []            # connected Connection objects, newest last
spaces = {}             # space id -> {client id: tenant dict}
contexts = {}           # client id -> {agent name: context entry}
streams = {}            # stream id -> {"requestId", "frames", "bytes"}
next_transcript = []    # text typed with "say", used for the next finished audio stream
space_numbers = itertools.count(1)


def log(text):
    print(text, flush=True)


# --- RSA key for GET_AUDIO_ENCRYPTION_KEY -------------------------------------------------------
def is_prime(n):
    if n < 2:
        return False
    for p in (2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37):
        if n % p == 0:
            return n == p
    d, r = n - 1, 0
    while d % 2 == 0:
        d, r = d // 2, r + 1
    for _ in range(40):
        x = pow(secrets.randbelow(n - 3) + 2, d, n)
        if x in (1, n - 1):
            continue
        for _ in range(r - 1):
            x = pow(x, 2, n)
            if x == n - 1:
                break
        else:
            return False
    return True


def prime(bits):
    while True:
        candidate = secrets.randbits(bits) | (1 << (bits - 1)) | 1
        if (candidate - 1) % 65537 and is_prime(candidate):
            return candidate


def der(tag, content):
    n = len(content)
    length = bytes([n]) if n < 128 else bytes([0x80 | ((n.bit_length() + 7) // 8)]) + n.to_bytes((n.bit_length() + 7) // 8, "big")
    return bytes([tag]) + length + content


def der_int(value):
    return der(0x02, value.to_bytes(value.bit_length() // 8 + 1, "big"))


def rsa_public_key():
    modulus = prime(1024) * prime(1024)
    algorithm = bytes.fromhex("300d06092a864886f70d0101010500")
    key = der(0x30, der_int(modulus) + der_int(65537))
    return base64.b64encode(der(0x30, algorithm + der(0x03, b"\x00" + key))).decode()


PUBLIC_KEY = rsa_public_key()


# --- websocket connection -----------------------------------------------------------------------
class Connection(socketserver.StreamRequestHandler):
    def handle(self):
        headers = self.read_handshake()
        if headers is None:
            return
        self.client_id = headers.get("client-id") or str(uuid.uuid4())
        self.send_lock = threading.Lock()
        with lock:
            clients.append(self)
        log(f"[connected] client {self.client_id} ({headers.get('user-agent', '')})")
        try:
            self.read_frames()
        finally:
            with lock:
                clients.remove(self)
            log(f"[disconnected] client {self.client_id}")

    def read_handshake(self):
        request = self.rfile.readline().decode("latin-1").strip()
        headers = {}
        for line in iter(lambda: self.rfile.readline().decode("latin-1").strip(), ""):
            name, _, value = line.partition(":")
            headers[name.strip().lower()] = value.strip()
        key = headers.get("sec-websocket-key")
        if not request.startswith("GET ") or key is None:
            self.wfile.write(b"HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n")
            return None
        token = headers.get("authorization", "")
        if not token.startswith("Bearer ") or not token[7:].strip():
            log("[refused] handshake without a bearer token")
            self.wfile.write(b"HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n")
            return None
        accept = base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode()
        self.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                          f"Sec-WebSocket-Accept: {accept}\r\n\r\n").encode())
        return headers

    def read_frames(self):
        message = b""
        while True:
            head = self.rfile.read(2)
            if len(head) < 2:
                return
            fin, opcode, length = head[0] & 0x80, head[0] & 0x0F, head[1] & 0x7F
            if length == 126:
                length = int.from_bytes(self.rfile.read(2), "big")
            elif length == 127:
                length = int.from_bytes(self.rfile.read(8), "big")
            mask = self.rfile.read(4) if head[1] & 0x80 else b"\x00" * 4
            payload = bytes(b ^ mask[i % 4] for i, b in enumerate(self.rfile.read(length)))
            if opcode == 0x8:
                self.send_frame(0x8, payload[:2])
                return
            if opcode == 0x9:
                self.send_frame(0xA, payload)
                continue
            if opcode in (0x0, 0x1, 0x2):
                message += payload
                if len(message) > MAX_PAYLOAD:
                    self.send_frame(0x8, (1009).to_bytes(2, "big") + b"Message too big")
                    return
                if fin:
                    self.on_text(message.decode("utf-8"))
                    message = b""

    def send_frame(self, opcode, payload):
        n = len(payload)
        head = bytes([0x80 | opcode]) + (bytes([n]) if n < 126 else
                                         bytes([126]) + n.to_bytes(2, "big") if n < 65536 else
                                         bytes([127]) + n.to_bytes(8, "big"))
        with self.send_lock:
            self.wfile.write(head + payload)

    def send_json(self, value):
        self.send_frame(0x1, json.dumps(value).encode())

    # --- protocol -------------------------------------------------------------------------------
    def on_text(self, text):
        command = json.loads(text)
        action = command.get("action")
        handler = {
            "SPACE_CREATE": self.space_create,
            "SPACE_JOIN": self.space_join,
            "SPACE_TENANT_PARTIAL_UPDATE": self.tenant_update,
            "SPACE_TENANTS_DELETE": self.tenants_delete,
            "AGENT_CONTEXT_UPDATE": self.context_update,
            "GET_TENANTS_AGENTS_SPI": lambda c: self.send_json({"agents": available_agents(self.client_id)}),
            "GET_AUDIO_ENCRYPTION_KEY": lambda c: self.send_json({"publicKey": PUBLIC_KEY}),
            "UTT_AUDIO_STREAM": self.audio,
            "AGENT_MESSAGE": self.agent_message,
        }.get(action)
        if handler is None:
            log(f"[ignored] {text[:200]}")
        else:
            handler(command)

    def tenant(self, command):
        return {"name": command["name"], "role": command["role"], "alternateId": command.get("alternateId"),
                "agents": command.get("agents", []), "context": command.get("context")}

    def space_create(self, command):
        space_id = f"space-{next(space_numbers)}"
        with lock:
            leave_spaces(self.client_id)
            spaces[space_id] = {self.client_id: self.tenant(command["tenant"])}
        names = ", ".join(a["name"] for a in command["tenant"].get("agents", []))
        log(f"[SPACE_CREATE] {space_id} for {self.client_id}; agents: {names}")
        self.send_json({"spaceId": space_id})

    def space_join(self, command):
        with lock:
            space_id = next((s for s, tenants in spaces.items()
                             if any(t["alternateId"] == command["peerAlternateId"] for t in tenants.values())), None)
            if space_id is not None:
                leave_spaces(self.client_id)
                spaces[space_id][self.client_id] = self.tenant(command)
        log(f"[SPACE_JOIN] {self.client_id} -> {space_id or 'no space of peer ' + command['peerAlternateId']}")
        if space_id is not None:
            self.send_json({"spaceId": space_id})

    def tenant_update(self, command):
        with lock:
            for tenants in spaces.values():
                if self.client_id in tenants:
                    tenants[self.client_id] = self.tenant(command)
        log(f"[SPACE_TENANT_PARTIAL_UPDATE] {self.client_id}: {len(command.get('agents', []))} agents")

    def tenants_delete(self, command):
        with lock:
            leave_spaces(self.client_id)
        log(f"[SPACE_TENANTS_DELETE] {self.client_id}")

    def context_update(self, command):
        with lock:
            contexts[self.client_id] = {entry["name"]: entry for entry in command.get("contextData", [])}
        log(f"[AGENT_CONTEXT_UPDATE] {self.client_id}: {json.dumps(command.get('contextData', []))[:300]}")

    def audio(self, command):
        data = command["data"]
        content = data["content"]
        stream = streams.setdefault(data["streamId"], {"requestId": None, "frames": 0, "bytes": 0})
        if content["type"] == "START_AUDIO_STREAM":
            stream["requestId"] = content["request_id"]
            log(f"[UTT_AUDIO_STREAM] start {data['streamId']} request {content['request_id']} "
                f"{content['sample_rate']} Hz {content['language_code']}")
        elif content["type"] == "B64_AUDIO_STREAM":
            stream["frames"] += 1
            stream["bytes"] += len(content["audio_data"])
        elif content["type"] == "END_AUDIO_STREAM":
            del streams[data["streamId"]]
            text = next_transcript.pop(0) if next_transcript else f"{stream['frames']} audio frames received"
            log(f"[UTT_AUDIO_STREAM] end after {stream['frames']} frames; transcript: {text}")
            for kind in ("ASR_FINAL", "POST_PROCESSED"):
                self.send_json({"action": "TRANSCRIPTION", "data": {"type": kind, "requestId": stream["requestId"], "text": text}})

    def agent_message(self, command):
        target_id = command["destination"].split("/")[0]
        with lock:
            target = next((c for c in clients if c.client_id == target_id), None)
        log(f"[AGENT_MESSAGE] {self.client_id} -> {command['destination']}: {json.dumps(command['message']['payload']['operation'])}")
        if target is not None:
            target.send_json(command["message"])


def leave_spaces(client_id):
    for tenants in spaces.values():
        tenants.pop(client_id, None)


def available_agents(client_id):
    """The agents of the client's space; its own browser agents (context only) are reached through "web"."""
    with lock:
        tenants = next((t for t in spaces.values() if client_id in t), {})
        agents = {a["name"]: {"name": a["name"], "version": a["version"],
                              "locations": [f"{owner}/{a['name']}/{a['version']}"]}
                  for owner, tenant in tenants.items() for a in tenant["agents"]}
        for name, entry in contexts.get(client_id, {}).items():
            agents.setdefault(name, {"name": name, "version": entry["version"],
                                     "locations": [f"web/{name}/{entry['version']}"]})
    return agents


# --- stdin commands -----------------------------------------------------------------------------
HELP = """intent <agent> <INTENT> [params json]    e.g. intent Help HELP
action <agent> <ACTION> [params json]    e.g. action textToSpeech SPEAK {"text": "hi"}
    (<agent> as web/<agent>: a browser agent of the client, through its web agent router)
key <agent> <KEY_CODE> [Down|Up]
render <event|alert> <title>             shown by the client itself
say <text>                               transcript of the next finished audio stream
clients                                  connected clients and their spaces"""


def operation_message(client, agent, operation):
    agents = available_agents(client.client_id)
    known = agents.get(agent)
    destination = known["locations"][0] if known else f"{client.client_id}/{agent}" if agent else client.client_id
    if agent and agent.startswith("web/"):
        # a browser agent of the client, through its web agent router, at the version of its context
        with lock:
            version = contexts.get(client.client_id, {}).get(agent[4:], {}).get("version", "")
        destination = f"{agent}/{version}"
    return {"destination": destination,
            "payload": {"requestContext": {"identity": {}, "availableAgents": agents, "requestId": str(uuid.uuid4())},
                        "operation": operation}}


def command(line):
    words = line.split(maxsplit=3)
    if not words:
        return
    if words[0] == "help":
        log(HELP)
        return
    if words[0] == "say":
        next_transcript.append(line[4:].strip())
        log(f"next transcript: {next_transcript[-1]}")
        return
    with lock:
        client = clients[-1] if clients else None
    if words[0] == "clients":
        log("\n".join(f"{c.client_id} in {[s for s, t in spaces.items() if c.client_id in t]}" for c in clients) or "none")
        return
    if client is None:
        log("no client connected")
        return
    if words[0] in ("intent", "action") and len(words) >= 3:
        params = json.loads(words[3]) if len(words) > 3 else None
        name = "intent" if words[0] == "intent" else "action"
        operation = {"type": name.upper(), name: words[2], "params": params}
        if name == "intent":
            operation["utterance"] = words[2].lower().replace("_", " ")
        message = operation_message(client, words[1], operation)
    elif words[0] == "key" and len(words) >= 3:
        message = operation_message(client, words[1], {"type": "KEY_EVENT", "keyCode": words[2],
                                                       "keyAction": words[3] if len(words) > 3 else "Down"})
    elif words[0] == "render" and len(words) >= 3:
        message = operation_message(client, None, {"type": "ACTION", "action": f"RENDER_{words[1].upper()}",
                                                   "params": {"title": line.split(maxsplit=2)[2]}})
    else:
        log("unknown command; type help")
        return
    log(f"[sent] to {client.client_id}: {json.dumps(message['destination'])} {json.dumps(message['payload']['operation'])}")
    client.send_json(message)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 3000
    server = Server(("127.0.0.1", port), Connection)
    log(f"cloud stand-in on ws://localhost:{port}; type help")
    threading.Thread(target=read_commands, daemon=True).start()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


def read_commands():
    for line in sys.stdin:
        try:
            command(line.strip())
        except (ValueError, KeyError) as e:
            log(f"bad command: {e}")


if __name__ == "__main__":
    main()
