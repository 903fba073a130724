#!/usr/bin/env python3
"""Stand-in for the ECG acquisition device (hardware): it plays the device on a pseudo-terminal.

It links the pty's path at --link, answers the commands the SDK writes
(7D 23 7C 05, command, 16-bit little-endian length, payload, checksum) with the device's replies
(7D 23 7C 06, ...) and, once started, streams the frames of --frames (9 integers a line, the file
repeating) at the configured sample rate, one data packet (command 17) a frame.
"""
import argparse
import os
import select
import signal
import sys
import time
import tty

REQUEST = b"\x7d\x23\x7c\x05"
REPLY = b"\x7d\x23\x7c\x06"


def frame(command, payload=b""):
    body = bytes([command]) + len(payload).to_bytes(2, "little") + payload
    return REPLY + body + bytes([-sum(body) & 0xFF])


def read_frames(path):
    with open(path) as f:
        rows = [[int(v) for v in line.split()] for line in f if line.strip()]
    if not rows or any(len(row) != 9 for row in rows):
        sys.exit(path + ": each line needs 9 integers")
    return rows


def data_packet(number, row):
    payload = (number & 0xFFFFFFFF).to_bytes(4, "little")
    payload += b"".join((v & 0xFFFFFF).to_bytes(3, "little") for v in row[:8])
    payload += (row[8] & 0xFFFF).to_bytes(2, "little")
    return frame(17, payload)


def parse_requests(buffer):
    """Takes whole request frames off the front of buffer; returns (command, payload) pairs."""
    requests = []
    while True:
        start = buffer.find(REQUEST)
        if start < 0:
            del buffer[:max(0, len(buffer) - 3)]
            return requests
        del buffer[:start]
        if len(buffer) < 7:
            return requests
        length = int.from_bytes(buffer[5:7], "little")
        if len(buffer) < 8 + length:
            return requests
        body = bytes(buffer[4:7 + length])
        if (sum(body) + buffer[7 + length]) & 0xFF == 0:
            requests.append((body[0], body[3:]))
        del buffer[:8 + length]


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--link", required=True, help="path to link to the pty")
    parser.add_argument("--frames", required=True, help="text file, 9 integers a line")
    parser.add_argument("--rate", type=int, default=250, help="sample rate (SR)")
    parser.add_argument("--ad", type=int, default=5, help="AD value (AD)")
    parser.add_argument("--gain", type=int, default=10, help="gain (GN)")
    parser.add_argument("--mark", default="255", help="channel mark (CD)")
    parser.add_argument("--channels", type=int, default=8, help="channel count (CN)")
    parser.add_argument("--type", default="PC80", help="device type (TP)")
    parser.add_argument("--serial", default="SN0001", help="serial number (SN)")
    parser.add_argument("--version", default="1.0", help="protocol version (VN)")
    parser.add_argument("--time", default="20260101000000", help="device time (TV)")
    parser.add_argument("--battery", default="100", help="battery (BT)")
    args = parser.parse_args()

    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    rows = read_frames(args.frames)
    master, slave = os.openpty()
    tty.setraw(slave)
    os.set_blocking(master, False)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)
    print("device on", args.link, flush=True)

    rate = args.rate
    streaming = False
    number = 0
    next_time = 0.0
    pending = bytearray()
    try:
        while True:
            timeout = max(0.0, next_time - time.monotonic()) if streaming else 0.5
            readable, _, _ = select.select([master], [], [], timeout)
            if readable:
                try:
                    pending += os.read(master, 4096)
                except BlockingIOError:
                    pass
            for command, payload in parse_requests(pending):
                if command == 0x31:
                    text = ".CD%s\nAD%d\nGN%d\nSR%d\nCN%d\n" % (
                        args.mark, args.ad, args.gain, rate, args.channels)
                    os.write(master, frame(49, text.encode()))
                elif command == 0x30:
                    text = ".TP%s\nSN%s\nVN%s\nTV%s\nBT%s\n" % (
                        args.type, args.serial, args.version, args.time, args.battery)
                    os.write(master, frame(48, text.encode()))
                elif command == 0x21:
                    for field in payload.decode(errors="replace").split("\n"):
                        if field.startswith("SR") and field[2:].isdigit():
                            rate = int(field[2:])
                    os.write(master, frame(33))
                elif command == 0x10:
                    os.write(master, frame(16))
                    streaming = True
                    next_time = time.monotonic()
                elif command == 0x13:
                    streaming = False
                    os.write(master, frame(19))
            while streaming and time.monotonic() >= next_time:
                try:
                    os.write(master, data_packet(number + 1, rows[number % len(rows)]))
                except BlockingIOError:
                    pass  # nobody reads: the packet is lost, as on the wire
                number += 1
                next_time += 1.0 / rate
    except KeyboardInterrupt:
        pass
    finally:
        if os.path.islink(args.link):
            os.remove(args.link)


if __name__ == "__main__":
    main()
