#!/usr/bin/env python3
"""Plain stand-in for the sign-in host (authDomain): OAuth2 with PKCE over HTTPS, standard library only.

  GET  /oauth2/authorize?client_id&redirect_uri&code_challenge&code_challenge_method=S256...
       -> a form asking who signs in (or straight on with login_hint=<email>); then a redirect to
          redirect_uri?code=<one-time code>
  POST /oauth2/token  grant_type=authorization_code (code, code_verifier, client_id, redirect_uri)
                      grant_type=refresh_token (refresh_token, client_id)
       -> {access_token, id_token, refresh_token, expires_in}; the tokens are JWTs (HS256, key made at
          start) whose claims the app reads: sub, email, exp, origin_jti, cognito:groups. The groups are
          the user's entries in users.json; nobody gets licence groups from this stand-in.
          A wrong verifier, code or refresh token -> 400 invalid_grant.
  GET  /logout?logout_uri   -> forgets the refresh tokens issued to this browser, redirects to logout_uri
  GET  /pairing/init?redirect_uri (Bearer) -> {pair_token};  GET /login/web/ott?code -> redirect_uri
  GET  /userinfo (Bearer)   -> the token's claims
TLS: the app calls https://{authDomain}, so a self-signed certificate for localhost is made with openssl
on first start in stubs/signin/tls/, and a trust store the JVM reads (keytool):
  -Djavax.net.ssl.trustStore=stubs/signin/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
Start: python3 stubs/signin/signin_server.py [port] [access token lifetime in seconds]   (default 8092, 3600)
"""
import base64
import hashlib
import hmac
import html
import json
import os
import secrets
import ssl
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8092
ACCESS_TTL = int(sys.argv[2]) if len(sys.argv) > 2 else 3600
HERE = os.path.dirname(os.path.abspath(__file__))
TLS = os.path.join(HERE, "tls")
KEY = secrets.token_bytes(32)
codes, refresh_tokens, pairings = {}, {}, {}
lock = threading.Lock()


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def jwt(claims):
    head = b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode()) + "." + b64(json.dumps(claims).encode())
    return head + "." + b64(hmac.new(KEY, head.encode(), hashlib.sha256).digest())


def verified_claims(token):
    try:
        head, payload, signature = token.split(".")
        expected = b64(hmac.new(KEY, f"{head}.{payload}".encode(), hashlib.sha256).digest())
        claims = json.loads(base64.urlsafe_b64decode(payload + "=" * (-len(payload) % 4)))
    except ValueError:
        return None
    return claims if hmac.compare_digest(signature, expected) and claims["exp"] > time.time() else None


def users():
    try:
        with open(os.path.join(HERE, "users.json"), encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return {}


def tokens(email, client_id):
    now = int(time.time())
    user = users().get(email, {})
    common = {"sub": user.get("sub", hashlib.sha1(email.encode()).hexdigest()[:16]), "email": email, "aud": client_id,
              "iat": now, "exp": now + ACCESS_TTL}
    access = jwt({**common, "origin_jti": secrets.token_hex(8), "cognito:groups": user.get("groups", [])})
    refresh = secrets.token_urlsafe(32)
    with lock:
        refresh_tokens[refresh] = (email, client_id)
    return {"access_token": access, "id_token": jwt({**common, "name": user.get("name", email)}),
            "refresh_token": refresh, "token_type": "Bearer", "expires_in": ACCESS_TTL}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body=None, ctype="application/json", headers=()):
        data = (body if isinstance(body, str) else json.dumps(body)).encode() if body is not None else b""
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def redirect(self, url, cookie=None):
        self.send(302, "", "text/plain", [("Location", url)] + ([("Set-Cookie", cookie)] if cookie else []))

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()).items()}

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return verified_claims(auth[7:]) if auth.startswith("Bearer ") else None

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/oauth2/authorize":
            if query.get("response_type") != "code" or query.get("code_challenge_method") != "S256" \
                    or not query.get("code_challenge") or not query.get("redirect_uri"):
                return self.send(400, {"error": "invalid_request"})
            if "login_hint" in query:
                return self.authorize(query, query["login_hint"])
            fields = "".join(f'<input type="hidden" name="{html.escape(k)}" value="{html.escape(v)}">' for k, v in query.items())
            return self.send(200, f'<form method="post">{fields}<label>E-mail <input name="login_hint"></label>'
                                  f'<button>Sign in</button></form>', "text/html")
        if url.path == "/logout":
            cookie = self.headers.get("Cookie", "")
            browser = dict(c.strip().split("=", 1) for c in cookie.split(";") if "=" in c).get("signin")
            with lock:
                for token in [t for t, (email, _) in refresh_tokens.items() if email == browser]:
                    del refresh_tokens[token]
            return self.redirect(query.get("logout_uri", "/"), "signin=; Max-Age=0")
        if url.path == "/pairing/init":
            claims = self.bearer()
            if claims is None or "redirect_uri" not in query:
                return self.send(401, {"error": "invalid_token"})
            pair_token = secrets.token_urlsafe(16)
            with lock:
                pairings[pair_token] = query["redirect_uri"]
            return self.send(200, {"pair_token": pair_token})
        if url.path == "/login/web/ott":
            with lock:
                target = pairings.pop(query.get("code", ""), None)
            return self.redirect(target) if target else self.send(400, {"error": "invalid_code"})
        if url.path == "/userinfo":
            claims = self.bearer()
            return self.send(200, claims) if claims else self.send(401, {"error": "invalid_token"})
        self.send(404, {"error": "not_found"})

    def authorize(self, query, email):
        code = secrets.token_urlsafe(24)
        with lock:
            codes[code] = (email, query.get("client_id"), query["redirect_uri"], query["code_challenge"])
        sep = "&" if "?" in query["redirect_uri"] else "?"
        self.redirect(query["redirect_uri"] + sep + urlencode({"code": code}), f"signin={email}; Secure; HttpOnly")

    def do_POST(self):
        url = urlsplit(self.path)
        data = self.form()
        if url.path == "/oauth2/authorize" and data.get("login_hint"):
            return self.authorize(data, data["login_hint"])
        if url.path != "/oauth2/token":
            return self.send(404, {"error": "not_found"})
        if data.get("grant_type") == "authorization_code":
            with lock:
                email, client_id, redirect_uri, challenge = codes.pop(data.get("code", ""), (None,) * 4)
            verifier = data.get("code_verifier", "")
            if email is None or client_id != data.get("client_id") or redirect_uri != data.get("redirect_uri") \
                    or b64(hashlib.sha256(verifier.encode()).digest()) != challenge:
                return self.send(400, {"error": "invalid_grant"})
            return self.send(200, tokens(email, client_id))
        if data.get("grant_type") == "refresh_token":
            with lock:
                email, client_id = refresh_tokens.pop(data.get("refresh_token", ""), (None, None))
            if email is None or client_id != data.get("client_id"):
                return self.send(400, {"error": "invalid_grant"})
            return self.send(200, tokens(email, client_id))
        self.send(400, {"error": "unsupported_grant_type"})


def certificate():
    os.makedirs(TLS, exist_ok=True)
    cert, key, store = (os.path.join(TLS, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "825", "-subj", "/CN=localhost",
                        "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1", "-keyout", key, "-out", cert],
                       check=True, capture_output=True)
        if os.path.exists(store):
            os.remove(store)
    if not os.path.exists(store):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "signin-stand-in", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    return cert, key


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", PORT), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(*certificate())
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"Sign-in stand-in on https://localhost:{PORT} (trust store {TLS}/truststore.p12)", flush=True)
    server.serve_forever()
