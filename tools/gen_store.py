#!/usr/bin/env python3
"""Writes the store's data: src/main/resources/bin/l1.bin (GameMain.init) and
src/main/resources/dcn.bin (SmsBilling). Run from anywhere: python3 tools/gen_store.py"""
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Store entries: 0 activation, 1 revive pack; MainCanvas also opens 2 and 4, which are not offered
# (valid false: selectIndex returns without opening the panel). Fees are what SmsBilling accepts
# (even, 2..30) and dcn.bin has a code for each.
REVIVES = 3
FEES = [8, 4, 2, 2, 2]
VALID = [True, True, False, False, False]
CLOSED = "Mục này chưa mở bán."
# GameMain.fillTextInfo puts the fee's digit for every capital S, the message count for N and the
# unit price for P, so these texts use no other capital S, N or P.
TEXTS = ["Kích hoạt bản đầy đủ của trò chơi. Gửi N tin nhắn, phí S.000 đồng.",
         "Mua %d lần hồi sinh và sống lại ngay tại chỗ. Gửi N tin nhắn, phí S.000 đồng." % REVIVES,
         CLOSED, CLOSED, CLOSED]
SUCCESS = ["Kích hoạt thành công. Cảm ơn bạn!",
           "Mua thành công: bạn có thêm %d lần hồi sinh." % REVIVES,
           CLOSED, CLOSED, CLOSED]
# results[i][j] = {entry, amount}; GameMain reads results[1][0][1], the revives bought.
RESULTS = [[[0, 1]], [[1, REVIVES]]]
# Labels of menu items 3, 4, 5 and 9 ([0], [1], [2], [8]), the survey address [3], the exit
# address [7] and the two other-games name/address pairs [9..12]; '#' is read as null, so the
# menu list leaves out items 3 and 4 (the menu has no branch for them). GameMain.openUrl appends
# the device id to each address, so each ends with the parameter that takes it.
RECOMMENDS = ["#", "#", "Khảo sát", "http://localhost/khaosat?id=",
              "#", "#", "#", "http://localhost/tambiet?id=", "Game khác",
              "Trò chơi đua xe: vượt qua mọi đối thủ trên đường đua.", "http://localhost/game1?id=",
              "Trò chơi xếp hình: xếp các khối cho đầy hàng.", "http://localhost/game2?id="]


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def strings(items):
    return struct.pack(">i", len(items)) + b"".join(utf(s) for s in items)


def ints(items):
    return struct.pack(">i", len(items)) + b"".join(struct.pack(">i", v) for v in items)


def l1():
    out = utf("101") + utf("201") + utf("01")      # cpId, gameId (3 digits for SmsBilling), channelId
    out += strings([])                               # numbers
    out += strings([])                               # passwords (none: no number to decode)
    out += strings(["01"])                           # channels
    out += strings([])                               # contents
    out += ints([30])                                # prices: one SMS carries up to 30, so each fee is one message
    out += ints(FEES)
    out += ints([])                                  # indexes
    out += struct.pack(">i", len(VALID)) + bytes(1 if v else 0 for v in VALID)
    out += struct.pack(">i", len(RESULTS))
    for entry in RESULTS:
        out += struct.pack(">i", len(entry))
        for row in entry:
            out += ints(row)
    out += strings([""])                             # services (appended to each offer)
    out += strings([])                               # updates
    out += strings(TEXTS)
    out += strings(SUCCESS)
    out += strings(RECOMMENDS)
    out += struct.pack(">i", 0)                      # channel flag
    return out


# dcn.bin: "KEY:value" lines. Code3, Dest3, Chan3 and Free3 are stored in the form
# SmsBilling.rotateAlnum reads (it drops the last character and shifts digits and capitals back);
# Code3 lists "code|price" entries, one for each fee above.
DCN = ("DJSMSCode3:DJ6|1;DJ7|7;DJ8|5Z\n"
       "DJSMSDest3:1518Z\n"
       "DJSMSDesc3:Tin nhắn có phí #MONEY#.000 đồng.\n"
       "DJSMSShortCode3:0\n"
       "DJSMSChan3:34Z\n"
       "DJSMSFree3:Z\n")


def main():
    os.makedirs(os.path.join(ROOT, "bin"), exist_ok=True)
    with open(os.path.join(ROOT, "bin", "l1.bin"), "wb") as f:
        f.write(l1())
    with open(os.path.join(ROOT, "dcn.bin"), "wb") as f:
        f.write(DCN.encode("utf-8"))


if __name__ == "__main__":
    main()
