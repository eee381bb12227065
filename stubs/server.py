#!/usr/bin/env python3
"""Replacement server for the outside servers the app talks to, for runs and tests on this machine.

It stands in for the providers' usage endpoints (Claude, ChatGPT, Gemini), their sign-in (token) endpoints and the
release feed of the update check. Point the app at it with ApiClient.setServer(context, "http://127.0.0.1:PORT").

- Usage: each account's state (session and weekly percent, window starts) is kept per account and looked up by the
  bearer token; each provider's path answers in that provider's JSON format, computed from the state (a window whose
  time is up starts again at 0 %).
- Sign-in: the pages under /oauth/authorize and /o/oauth2/v2/auth redirect to the redirect_uri with a fresh code;
  any POST path ending in /token issues tokens for any code or refresh token, except one marked bad ("bad") or
  revoked.
- Control, for tests (JSON bodies):
  POST /_stub/usage   {"token", "session", "weekly"[, "session_start", "weekly_start" (epoch s), "plan"]}
  POST /_stub/revoke  {"token"[, "all": true]}  the access token stops working; with "all" its refresh token too
  POST /_stub/release {"version"}               the version the release feed names
  GET  /_stub/ping

Standard library only. Usage: python3 stubs/server.py [PORT]  (or env STUB_PORT; default 8765). Binds 127.0.0.1.
"""
import json
import os
import secrets
import sys
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs, urlencode, urlsplit

SESSION_S = 5 * 3600
WEEK_S = 7 * 24 * 3600

lock = Lock()
accounts = {}   # account id -> {"session", "weekly", "session_start", "weekly_start", "plan"}
access = {}     # access token -> account id
refresh = {}    # refresh token -> account id
release = {"version": os.environ.get("STUB_RELEASE", "2.0")}


def new_account():
    now = time.time()
    return {"session": 0.0, "weekly": 0.0, "session_start": now, "weekly_start": now, "plan": "plus"}


def window(acct, name, length):
    """(percent, reset epoch s, seconds to reset, length s); a window past its end starts again empty."""
    now = time.time()
    start = acct[name + "_start"]
    if now >= start + length:
        start += (now - start) // length * length
        acct[name + "_start"] = start
        acct[name] = 0.0
    return acct[name], start + length, start + length - now, length


def iso(epoch):
    return datetime.fromtimestamp(epoch, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%fZ")


def claude(acct):
    limits = []
    for kind, name, length in (("session", "session", SESSION_S), ("weekly_all", "weekly", WEEK_S)):
        pct, reset, _, _ = window(acct, name, length)
        limits.append({"kind": kind, "percent": pct, "resets_at": iso(reset)})
    return {"limits": limits}


def chatgpt(acct):
    def w(name, length):
        pct, reset, left, length = window(acct, name, length)
        return {"used_percent": pct, "limit_window_seconds": length,
                "reset_after_seconds": int(left), "reset_at": int(reset)}
    return {"plan_type": acct["plan"], "rate_limit": {"allowed": True, "limit_reached": False,
            "primary_window": w("session", SESSION_S), "secondary_window": w("weekly", WEEK_S)}}


def gemini(acct):
    buckets = []
    for bucket_id, name, length in (("gemini-5h", "session", SESSION_S), ("gemini-weekly", "weekly", WEEK_S)):
        pct, reset, _, _ = window(acct, name, length)
        buckets.append({"bucketId": bucket_id, "remainingFraction": 1.0 - pct / 100.0, "resetTime": iso(reset)})
    return {"groups": [{"displayName": "Gemini Models", "buckets": buckets}]}


USAGE = {"/api/oauth/usage": claude, "/backend-api/wham/usage": chatgpt, "/v1internal:retrieveUserQuota": gemini}


def b64(obj):
    import base64
    return base64.urlsafe_b64encode(json.dumps(obj).encode()).decode().rstrip("=")


def issue(acct_id):
    """A fresh token pair for the account, as a token endpoint answers it."""
    at, rt = "at-" + secrets.token_hex(12), "rt-" + secrets.token_hex(12)
    access[at], refresh[rt] = acct_id, acct_id
    email = acct_id + "@example.test"
    claims = {"email": email, "https://api.openai.com/auth": {"chatgpt_plan_type": accounts[acct_id]["plan"]}}
    return {"access_token": at, "refresh_token": rt, "token_type": "Bearer", "expires_in": 3600,
            "id_token": b64({"alg": "none"}) + "." + b64(claims) + ".", "account": {"email_address": email}}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body=None, headers=()):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        if "json" in (self.headers.get("Content-Type") or ""):
            return json.loads(raw or "{}")
        return {k: v[0] for k, v in parse_qs(raw).items()}

    def do_GET(self):
        url = urlsplit(self.path)
        with lock:
            if url.path in USAGE:
                token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
                acct_id = access.get(token)
                if acct_id is None:
                    return self.reply(401, {"error": "invalid_token"})
                return self.reply(200, USAGE[url.path](accounts[acct_id]))
            if url.path in ("/oauth/authorize", "/o/oauth2/v2/auth"):
                q = {k: v[0] for k, v in parse_qs(url.query).items()}
                code = ("4/" if url.path.startswith("/o/") else "") + secrets.token_hex(8)
                target = q.get("redirect_uri", "/") + "?" + urlencode({"code": code, "state": q.get("state", "")})
                return self.reply(302, None, [("Location", target)])
            if url.path.endswith("/releases/latest"):
                return self.reply(200, {"tag_name": "v" + release["version"], "name": release["version"]})
            if url.path == "/_stub/ping":
                return self.reply(200, {"ok": True})
        self.reply(404, {"error": "not_found"})

    def do_POST(self):
        url = urlsplit(self.path)
        if url.path in USAGE:
            return self.do_GET()
        b = self.body()
        with lock:
            if url.path.endswith("/token"):
                grant = b.get("grant_type")
                if grant == "authorization_code" and b.get("code") and b.get("code") != "bad":
                    acct_id = "acct-" + secrets.token_hex(4)
                    accounts[acct_id] = new_account()
                    return self.reply(200, issue(acct_id))
                if grant == "refresh_token" and b.get("refresh_token") in refresh:
                    acct_id = refresh.pop(b["refresh_token"])
                    return self.reply(200, issue(acct_id))
                return self.reply(400, {"error": "invalid_grant"})
            if url.path == "/_stub/usage":
                acct = accounts.get(access.get(b.get("token")))
                if acct is None:
                    return self.reply(404, {"error": "unknown token"})
                for k in ("session", "weekly", "session_start", "weekly_start", "plan"):
                    if k in b:
                        acct[k] = b[k]
                return self.reply(200, {"ok": True})
            if url.path == "/_stub/revoke":
                acct_id = access.pop(b.get("token"), None)
                if b.get("all"):
                    for rt in [rt for rt, a in refresh.items() if a == acct_id]:
                        del refresh[rt]
                return self.reply(200, {"ok": acct_id is not None})
            if url.path == "/_stub/release":
                release["version"] = str(b["version"])
                return self.reply(200, {"ok": True})
        self.reply(404, {"error": "not_found"})

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("STUB_PORT", "8765"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("replacement server on http://127.0.0.1:%d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
