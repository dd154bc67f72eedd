# Stands in for an IP camera (a device): Debian's GStreamer RTSP server on 127.0.0.1 serving live
# test streams over RTSP: /h264, /h265, and /secure (H.264, user "edge", password "secret",
# Basic auth). Usage: /usr/bin/python3 stubs/rtsp-camera.py [port, default 8554]
import signal
import sys

import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer  # noqa: E402

SOURCE = "videotestsrc is-live=true ! video/x-raw,width=320,height=240,framerate=15/1"
# A keyframe every 30 frames (2 s) and no B-frames, so RTP timestamps only grow.
PATHS = {
    "/h264": "x264enc tune=zerolatency speed-preset=ultrafast key-int-max=30 ! rtph264pay name=pay0 pt=96 config-interval=1",
    "/h265": "x265enc tune=zerolatency speed-preset=ultrafast key-int-max=30 ! rtph265pay name=pay0 pt=96 config-interval=1",
    "/secure": "x264enc tune=zerolatency speed-preset=ultrafast key-int-max=30 ! rtph264pay name=pay0 pt=96 config-interval=1",
}


def role(name, construct):
    return Gst.Structure.from_string(
        f"{name}, media.factory.access=(boolean)true, media.factory.construct=(boolean){str(construct).lower()}")[0]


def token(name):
    value = GstRtspServer.RTSPToken()
    value.set_string("media.factory.role", name)
    return value


Gst.init(None)
server = GstRtspServer.RTSPServer()
server.set_address("127.0.0.1")
server.set_service(sys.argv[1] if len(sys.argv) > 1 else "8554")
auth = GstRtspServer.RTSPAuth()
# Clients without credentials get the "anonymous" role, which plays only the open paths.
auth.set_default_token(token("anonymous"))
auth.add_basic(GstRtspServer.RTSPAuth.make_basic("edge", "secret"), token("user"))
server.set_auth(auth)
for path, encoder in PATHS.items():
    factory = GstRtspServer.RTSPMediaFactory()
    factory.set_launch(f"( {SOURCE} ! {encoder} )")
    factory.set_shared(True)
    # Anonymous clients may see /secure but not play it, so they get a 401 there (not a 404).
    factory.add_role_from_structure(role("anonymous", path != "/secure"))
    factory.add_role_from_structure(role("user", True))
    server.get_mount_points().add_factory(path, factory)
if server.attach(None) == 0:
    sys.exit("RTSP port is busy")
loop = GLib.MainLoop()
for signum in (signal.SIGTERM, signal.SIGINT):
    GLib.unix_signal_add(GLib.PRIORITY_HIGH, signum, loop.quit)
loop.run()
