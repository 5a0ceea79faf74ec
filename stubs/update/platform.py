#!/usr/bin/env python3
"""Stand-in for the update platform (a server): serves the check answer, the flat manifest and the APK
over HTTP on this machine, for the host name the app allows (dl.vendor.example), which a hosts-file
setting points at 127.0.0.1.

  GET /index.php/api/update/check?app_key=..&version_code=N  {"code":0,"msg":"","data":{...}}: has_update
                                                            when the served version is above N
  GET /update/manifest.json                                 the flat manifest
  GET /apk/<file>                                           the APK
The manifest's size and sha256 are computed from the APK; --bad-hash announces a wrong one.
Prints "READY <port>" once listening.
"""
import argparse
import hashlib
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--apk", required=True)
    parser.add_argument("--version-code", type=int, required=True)
    parser.add_argument("--version-name", required=True)
    parser.add_argument("--host", default="dl.vendor.example")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--bad-hash", action="store_true")
    args = parser.parse_args()

    with open(args.apk, "rb") as f:
        apk = f.read()
    name = os.path.basename(args.apk)

    def manifest(port):
        digest = hashlib.sha256(apk).hexdigest()
        return {
            "version_code": args.version_code,
            "version_name": args.version_name,
            "download_url": f"http://{args.host}:{port}/apk/{name}",
            "file_size": len(apk),
            "sha256": digest[::-1] if args.bad_hash else digest,
            "changelog": f"{args.version_name} 更新",
            "force_update": False,
        }

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            port = self.server.server_address[1]
            if url.path == "/index.php/api/update/check":
                asked = int(parse_qs(url.query).get("version_code", ["0"])[0])
                data = dict(manifest(port), has_update=True) if args.version_code > asked else {"has_update": False}
                self.send(200, json.dumps({"code": 0, "msg": "", "data": data}, ensure_ascii=False).encode(), "application/json")
            elif url.path == "/update/manifest.json":
                self.send(200, json.dumps(manifest(port), ensure_ascii=False).encode(), "application/json")
            elif url.path == f"/apk/{name}":
                self.send(200, apk, "application/vnd.android.package-archive")
            else:
                self.send(404, b"not found", "text/plain")

        def send(self, code, body, kind):
            self.send_response(code)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, *_):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("READY", server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
