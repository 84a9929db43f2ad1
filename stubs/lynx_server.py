#!/usr/bin/env python3
# A stand-in for the link service that Lynx posts to, not the service itself: it answers the two
# calls that the library makes, so that the library can be tried end to end on this machine.
#   POST /lynx_mobile  counts the requests of each id (kept opaque) and answers with the link sent
#   POST /lynx_log     prints the posted message
# Usage: python3 stubs/lynx_server.py [PORT] [--remote-log]
# With --remote-log the replies enable the library's remote logging.
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

REMOTE_LOG = "--remote-log" in sys.argv
open_counts = {}


class LinkService(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        print(self.path, json.dumps(body), flush=True)
        if self.path == "/lynx_mobile":
            link = body.get("existingURL", "")
            open_counts[body.get("id")] = open_counts.get(body.get("id"), 0) + 1
            self.answer(200, {
                "link": link,
                "confidence": 1.0 if link else 0.0,
                "openCount": open_counts[body.get("id")],
                "linkType": 1 if link else 0,
                "remoteLogEnabled": REMOTE_LOG,
            })
        elif self.path == "/lynx_log":
            self.answer(200, None)
        else:
            self.answer(404, None)

    def answer(self, status, reply):
        data = json.dumps(reply).encode() if reply is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    ports = [a for a in sys.argv[1:] if a.isdigit()]
    port = int(ports[0]) if ports else 8080
    print(f"Stand-in link service on http://127.0.0.1:{port}", flush=True)
    HTTPServer(("127.0.0.1", port), LinkService).serve_forever()
