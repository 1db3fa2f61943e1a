#!/usr/bin/env python3
"""Stand-in for the TTS HTTP service (ttsUrl). It synthesizes with espeak-ng (Debian package espeak-ng).

GET /synthesize reads its parameters from request headers, as NortadorTtsImpl sends them:
text, audioEncoding, pitch, speakingRate, format (TEXT/SSML), languageCode, Authorization: Bearer <token>.
It answers with the TtsResponse JSON: {success, message, audioContent (base64 WAV)}.
Start: python3 stubs/tts/tts_server.py [port]   (default port 8091)
"""
import base64
import json
import struct
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def header_text(value):
    # http.server decodes header bytes as latin-1; the client sends UTF-8.
    try:
        return value.encode("latin-1").decode("utf-8")
    except UnicodeError:
        return value


def fix_wav_sizes(wav):
    # espeak-ng writes placeholder sizes when its output is a pipe; set the real ones.
    data = wav.find(b"data", 12)
    return (wav[:4] + struct.pack("<I", len(wav) - 8) + wav[8:data + 4]
            + struct.pack("<I", len(wav) - data - 8) + wav[data + 8:])


def synthesize(text, language, pitch, rate, ssml):
    args = ["espeak-ng", "--stdout", "-p", str(min(99, max(0, round(50 * pitch)))),
            "-s", str(min(450, max(80, round(175 * rate))))]
    if ssml:
        args.append("-m")
    tag = language.lower()
    for voice in (tag, tag.split("-")[0]):
        run = subprocess.run(args + ["-v", voice, text], capture_output=True)
        if run.returncode == 0 and run.stdout:
            return fix_wav_sizes(run.stdout)
    raise ValueError("espeak-ng failed for language %s: %s" % (language, run.stderr.decode(errors="replace").strip()))


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0].rstrip("/") != "/synthesize":
            return self.answer(404, {"success": False, "message": "Unknown endpoint " + self.path})
        h = self.headers
        if not (h.get("Authorization") or "").startswith("Bearer "):
            return self.answer(401, {"success": False, "message": "Missing bearer token"})
        text = header_text(h.get("text") or "")
        if not text.strip():
            return self.answer(400, {"success": False, "message": "Missing text"})
        encoding = h.get("audioEncoding", "LINEAR16")
        if encoding != "LINEAR16":
            return self.answer(400, {"success": False, "message": "Unsupported audioEncoding " + encoding})
        try:
            wav = synthesize(text, h.get("languageCode", "en-US"), float(h.get("pitch", "1.0")),
                             float(h.get("speakingRate", "1.0")), h.get("format", "TEXT") == "SSML")
        except ValueError as e:
            return self.answer(400, {"success": False, "message": str(e)})
        self.answer(200, {"success": True, "audioContent": base64.b64encode(wav).decode()})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8091
    print("TTS stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
