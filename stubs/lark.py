#!/usr/bin/env python3
"""Stand-in for Lark's bot webhook server (Lark itself can't be reached here).

An HTTPS server on 127.0.0.1:443 with a self-signed certificate for open.larksuite.com and
open.feishu.cn (lark.pem; lark.p12 holds the same certificate for Java's trust store). It takes
POST /open-apis/bot/v2/hook/<token> with {"msg_type":"text","content":{"text":...}}, appends
{"hook": token, "text": text} as one JSON line to the log file (the chat) and answers
{"code":0,...}; a bad body gets a non-zero code, any other path 404.
Usage: python3 stubs/lark.py LOG_FILE
"""
import json, os, re, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOG = sys.argv[1] if len(sys.argv) > 1 else "lark-chat.jsonl"
HOOK = re.compile(r"/open-apis/bot/v2/hook/([A-Za-z0-9-]+)")
lock = threading.Lock()


class Hook(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        match = HOOK.fullmatch(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not match:
            return self.answer(404, {"code": 404, "msg": "not found"})
        try:
            body = json.loads(raw.decode("utf-8"))
            text = body["content"]["text"]
            ok = body.get("msg_type") == "text" and isinstance(text, str) and text != ""
        except (ValueError, KeyError, TypeError):
            ok = False
        if not ok:
            return self.answer(200, {"code": 9499, "msg": "bad message body"})
        with lock, open(LOG, "a", encoding="utf-8") as log:
            log.write(json.dumps({"hook": match.group(1), "text": text}, ensure_ascii=False) + "\n")
        self.answer(200, {"code": 0, "msg": "success", "data": {}})

    def do_GET(self):
        self.answer(404, {"code": 404, "msg": "not found"})


if __name__ == "__main__":
    os.makedirs(os.path.dirname(os.path.abspath(LOG)), exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", 443), Hook)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(os.path.dirname(os.path.abspath(__file__)), "lark.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
