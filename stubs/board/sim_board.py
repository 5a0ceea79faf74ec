#!/usr/bin/env python3
"""Stand-in for the vending machine's driver board (a device): a simulated board on a pseudo-terminal.

It opens a pty, links it under a name the app's SerialScanner finds (default /dev/ttyS3, which
BoardDefaults seeds as HRC) and answers the frames the app sends, computed from each frame:
  hrc     Modbus RTU: 03 read / 06 write holding registers. Register c-1 is channel c's state
          (0 idle, 0xFF running, 3 done, 2 fault); writing 1 there starts the channel. Register
          0x73 holds the temperature (signed); writing 0xC7 changes the station by the value
          table, and reading it gives the current station's code from that table.
  adh815  POLL 03 / RUN 05 / ACK 06, replies from host address 0; CRC16/MODBUS low byte first.
A channel named by --fault (or written to the control file given by --control, one number a
line) faults when started. Prints "READY <pty>" once listening; SIGTERM removes the link.
"""
import argparse
import os
import select
import signal
import sys
import time
import tty

RUN_SECONDS = 0.3
STATION_VALUES = {0x0051: 1, 0x00A2: 2, 0x00CB: 3}


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def seal(body):
    crc = crc16(body)
    return bytes(body) + bytes([crc & 0xFF, crc >> 8])


def valid(frame):
    return len(frame) >= 3 and crc16(frame[:-2]) == frame[-2] | (frame[-1] << 8)


class Board:
    def __init__(self, args):
        self.model = args.model
        self.station = args.station
        self.faults = set(args.fault)
        self.control = args.control
        self.registers = {0x73: args.temp & 0xFFFF}
        self.runs = {}  # channel -> time its motor stops
        self.adh_result = None  # (index, result code) not yet taken

    def read_control(self):
        if self.control and os.path.exists(self.control):
            with open(self.control) as f:
                self.faults = {int(line) for line in f if line.strip()}

    def channel_state(self, channel):
        stop = self.runs.get(channel)
        if stop is None:
            return 0
        if time.monotonic() < stop:
            return 0xFF
        return 2 if channel in self.faults else 3

    # ---- HRC / Modbus RTU ----
    def hrc(self, frame):
        station, function = frame[0], frame[1]
        if station != self.station:
            return None
        address = frame[2] << 8 | frame[3]
        if function == 0x03:
            count = frame[4] << 8 | frame[5]
            values = []
            for reg in range(address, address + count):
                if reg < 100:
                    values.append(self.channel_state(reg + 1))
                elif reg == 0xC7:
                    values.append({n: v for v, n in STATION_VALUES.items()}.get(self.station, 0))
                else:
                    values.append(self.registers.get(reg, 0))
            body = [station, 0x03, count * 2]
            for v in values:
                body += [v >> 8, v & 0xFF]
            return seal(body)
        if function == 0x06:
            value = frame[4] << 8 | frame[5]
            if address < 100:
                if value == 1:
                    self.read_control()
                    self.runs[address + 1] = time.monotonic() + RUN_SECONDS
            elif address == 0xC7:
                if value not in STATION_VALUES:
                    return seal([station, 0x86, 0x03])
                self.station = STATION_VALUES[value]
            else:
                self.registers[address] = value
            return bytes(frame)
        return seal([station, function | 0x80, 0x01])

    # ---- ADH815 ----
    def adh815(self, frame):
        station, command = frame[0], frame[1]
        if station != self.station:
            return None
        if command == 0x03:
            running = [c for c, stop in self.runs.items() if time.monotonic() < stop]
            if running:
                return seal([0, 0x03, 1, running[0] - 1, 0, 0, 0, 0, 0, 0, 0])
            if self.adh_result is None:
                return seal([0, 0x06])
            index, result = self.adh_result
            return seal([0, 0x03, 2, index, result, 0x01, 0xF4, 0x01, 0x2C, 0x01, 0x2C])
        if command == 0x05:
            index = frame[2]
            if index > 79:
                code = 1
            elif any(time.monotonic() < stop for stop in self.runs.values()):
                code = 2
            elif self.adh_result is not None:
                code = 3
            else:
                self.read_control()
                code = 0
                self.runs = {index + 1: time.monotonic() + RUN_SECONDS}
                self.adh_result = (index, 1 if index + 1 in self.faults else 0)
            return seal([0, 0x05, code])
        if command == 0x06:
            self.adh_result = None
            self.runs = {}
            return seal([0, 0x06])
        if command == 0x01:
            return seal([0, 0x01, 0x08, 0x15])
        return None

    def frame_length(self, buf):
        if self.model == "adh815":
            return 5 if buf[1] == 0x05 else 4
        if buf[1] == 0x10 and len(buf) >= 7:
            return 9 + buf[6]
        return 8

    def feed(self, buf):
        """Answers every whole frame at the start of buf; returns (replies, rest)."""
        replies = []
        while len(buf) >= 2:
            length = self.frame_length(buf)
            if len(buf) < length:
                break
            frame = buf[:length]
            if not valid(frame):
                buf = buf[1:]
                continue
            buf = buf[length:]
            reply = self.adh815(frame) if self.model == "adh815" else self.hrc(frame)
            if reply:
                replies.append(reply)
        return replies, buf


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--link", default="/dev/ttyS3")
    parser.add_argument("--model", choices=["hrc", "adh815"], default="hrc")
    parser.add_argument("--station", type=int, default=1)
    parser.add_argument("--fault", type=int, action="append", default=[])
    parser.add_argument("--temp", type=int, default=6)
    parser.add_argument("--control")
    args = parser.parse_args()

    master, slave = os.openpty()
    tty.setraw(slave)
    name = os.ttyname(slave)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(name, args.link)

    def stop(*_):
        if os.path.islink(args.link) and os.readlink(args.link) == name:
            os.remove(args.link)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("READY", name, flush=True)

    board = Board(args)
    buf = b""
    while True:
        ready, _, _ = select.select([master], [], [], 0.5)
        if not ready:
            buf = b""  # a pause ends a frame
            continue
        buf += os.read(master, 256)
        replies, buf = board.feed(buf)
        for reply in replies:
            os.write(master, reply)


if __name__ == "__main__":
    main()
