#!/usr/bin/env python3
"""Stand-in for the mail web script at Ask's URL, which can't be had here. It takes the form
fields e (address) and p (password) of a POST, writes the mail to the outbox file
(MAILER_OUTBOX, default /tmp/outbox.txt) and to its output, and refuses a request with no address.
It speaks HTTPS with the certificate MAILER_CERT and its key MAILER_KEY, which the build makes.
Start: python3 stubs/mailer.py [port] (default 443)."""
import os, ssl, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

OUTBOX = os.environ.get("MAILER_OUTBOX", "/tmp/outbox.txt")


class Mailer(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = parse_qs(body)
        email, password = form.get("e", [""])[0], form.get("p", [""])[0]
        if not email:
            self.answer(400, "no address")
            return
        mail = "To: %s\nSubject: Your App Lock password\n\nYour password is: %s\n\n" % (email, password)
        with open(OUTBOX, "a") as f:
            f.write(mail)
        print(mail, flush=True)
        self.answer(200, "sent")

    def answer(self, code, text):
        self.send_response(code)
        self.send_header("Content-Type", "text/plain")
        self.end_headers()
        self.wfile.write(text.encode())


server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 443), Mailer)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(os.environ.get("MAILER_CERT", "target/tls/mailer.crt"),
                    os.environ.get("MAILER_KEY", "target/tls/mailer.key"))
server.socket = tls.wrap_socket(server.socket, server_side=True)
server.serve_forever()
