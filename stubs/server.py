"""Stand-in for the two servers that UltraGen Studio calls, neither of which can be had here:
the app's sign-in backend (AppConfig.BASE_URL: /login, /get_token/{id}) and the image and video
generation API. Neither is rebuilt: images are small solid-colour PNGs and videos are placeholder
files (an MP4 ftyp box followed by the request's prompt, seed and model key), not real videos.

    python3 stubs/server.py [PORT]     (default 8080, on 127.0.0.1)

Point the app at it with the JVM system property -Dultragen.server=http://127.0.0.1:PORT.
Accounts are read from users.json beside this file. Standard library only.
"""
import base64
import binascii
import hashlib
import json
import re
import secrets
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

USERS = json.loads((Path(__file__).parent / "users.json").read_text())
IMAGE_MODELS = {"IMAGEN_3_5", "GEM_PIX"}
IMAGE_RATIOS = {"IMAGE_ASPECT_RATIO_LANDSCAPE": (64, 36), "IMAGE_ASPECT_RATIO_PORTRAIT": (36, 64)}
PENDING, SUCCESSFUL, FAILED = ("MEDIA_GENERATION_STATUS_" + s for s in ("PENDING", "SUCCESSFUL", "FAILED"))

lock = threading.Lock()
tokens = {}       # user id -> token
uploads = set()   # media ids of uploaded images
operations = {}   # operation name -> {"checks": n, "video": bytes}
files = {}        # file name -> bytes


def png(width, height, rgb):
    """A real PNG of one solid colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


def placeholder_video(request):
    ftyp = struct.pack(">I", 24) + b"ftypisom" + struct.pack(">I", 512) + b"isommp42"
    text = "prompt=%s\nseed=%s\nmodel=%s\n" % (
        (request.get("textInput") or {}).get("prompt", ""), request.get("seed"), request.get("videoModelKey"))
    return ftyp + text.encode()


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, body):
        self.send_bytes(status, json.dumps(body).encode(), "application/json")

    def send_bytes(self, status, data, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message):
        self.send_json(status, {"success": False, "message": message})

    def file_url(self, name):
        return "http://127.0.0.1:%d/files/%s" % (self.server.server_address[1], name)

    def do_GET(self):
        m = re.fullmatch(r"/get_token/(-?\d+)", self.path)
        if m:
            user_id = int(m.group(1))
            if not any(u["id"] == user_id for u in USERS):
                return self.send_json(404, {"success": False, "message": "Unknown user"})
            with lock:
                token = tokens.setdefault(user_id, secrets.token_hex(16))
            return self.send_json(200, {"success": True, "token": token})
        m = re.fullmatch(r"/files/([\w.-]+)", self.path)
        if m and m.group(1) in files:
            kind = "image/png" if m.group(1).endswith(".png") else "video/mp4"
            return self.send_bytes(200, files[m.group(1)], kind)
        self.error(404, "Not found")

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return self.error(400, "Body is not JSON")
        if self.path == "/login":
            for u in USERS:
                if u["username"] == body.get("username") and u["password"] == body.get("password"):
                    return self.send_json(200, {"success": True, "user_id": u["id"]})
            return self.send_json(401, {"success": False, "message": "Invalid username or password"})
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or auth[7:] not in tokens.values():
            return self.error(401, "Missing or invalid bearer token")
        if re.fullmatch(r"/v1/projects/[^/]+/flowMedia:batchGenerateImages", self.path):
            return self.generate_images(body.get("requests") or [])
        if self.path == "/v1:uploadUserImage":
            return self.upload_image(body.get("imageInput") or {})
        m = re.fullmatch(r"/v1/video:batchAsyncGenerateVideo(Text|StartImage|StartAndEndImage)", self.path)
        if m:
            return self.generate_videos(m.group(1), body.get("requests") or [])
        if self.path == "/v1/video:batchCheckAsyncVideoGenerationStatus":
            return self.check_status(body.get("operations") or [])
        self.error(404, "Not found")

    def generate_images(self, requests):
        media = []
        for r in requests:
            if r.get("imageModelName") not in IMAGE_MODELS:
                return self.error(400, "Unknown imageModelName: %s" % r.get("imageModelName"))
            if r.get("imageAspectRatio") not in IMAGE_RATIOS:
                return self.error(400, "Unknown imageAspectRatio: %s" % r.get("imageAspectRatio"))
            if not r.get("prompt"):
                return self.error(400, "Empty prompt")
        for r in requests:
            colour = hashlib.sha256(("%s|%s" % (r["prompt"], r.get("seed"))).encode()).digest()[:3]
            name = "img_%s.png" % secrets.token_hex(8)
            files[name] = png(*IMAGE_RATIOS[r["imageAspectRatio"]], colour)
            media.append({"image": {"generatedImage": {
                "fifeUrl": self.file_url(name), "seed": r.get("seed"), "prompt": r["prompt"]}}})
        self.send_json(200, {"media": media})

    def upload_image(self, image_input):
        try:
            base64.b64decode(image_input["rawImageBytes"], validate=True)
        except (KeyError, TypeError, binascii.Error):
            return self.error(400, "rawImageBytes missing or not base64")
        media_id = "media_" + secrets.token_hex(8)
        with lock:
            uploads.add(media_id)
        self.send_json(200, {"mediaGenerationId": {"mediaGenerationId": media_id}})

    def generate_videos(self, variant, requests):
        needs = {"Text": (), "StartImage": ("startImage",), "StartAndEndImage": ("startImage", "endImage")}[variant]
        for r in requests:
            if not r.get("videoModelKey") or not r.get("aspectRatio"):
                return self.error(400, "Each request needs videoModelKey and aspectRatio")
            for key in needs:
                if (r.get(key) or {}).get("mediaId") not in uploads:
                    return self.error(400, "%s is missing or names no uploaded image" % key)
        ops = []
        for r in requests:
            name = "op_" + secrets.token_hex(8)
            with lock:
                operations[name] = {"checks": 0, "video": placeholder_video(r)}
            ops.append({"operation": {"name": name}, "status": PENDING})
        self.send_json(200, {"operations": ops})

    def check_status(self, ops):
        result = []
        for entry in ops:
            name = (entry.get("operation") or {}).get("name")
            with lock:
                op = operations.get(name)
                if op:
                    op["checks"] += 1
            if op is None:
                result.append({"operation": {"name": name}, "status": FAILED})
            elif op["checks"] == 1:
                result.append({"operation": {"name": name}, "status": PENDING})
            else:
                files[name + ".mp4"] = op["video"]
                video = {"fifeUrl": self.file_url(name + ".mp4")}
                result.append({"operation": {"name": name, "metadata": {"video": video}}, "status": SUCCESSFUL})
        self.send_json(200, {"operations": result})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("Serving on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
