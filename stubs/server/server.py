#!/usr/bin/env python3
"""Stand-in for the app's backend (not rebuilt here; this is a small working replacement).

Every URL in the app is one backend: requests are routed by their last two path segments
(dynamic/Get_Dynamic_C), whatever the host. State lives in memory, seeded from seed.json beside
this file. Answers are JSON: status 0 ok with data, 2 not logged in, -3 with a message.
A request is signed in when its uid and key parameters match a user's session.

    python3 stubs/server/server.py [--port 8765]     (port 0 picks a free one)
It prints "listening on PORT" once it serves.
"""
import copy
import json
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ROUTES = {}


def route(path, login=True):
    def register(fn):
        ROUTES[path] = (fn, login)
        return fn
    return register


def ok(data=None, **extra):
    answer = {"status": 0, "data": data}
    answer.update(extra)
    return answer


def fail(message, status=-3):
    return {"status": status, "message": message}


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


class Backend:
    def __init__(self, seed):
        self.state = copy.deepcopy(seed)
        self.lock = threading.Lock()

    def next_id(self, table, key):
        return max([row[key] for row in self.state[table]] + [0]) + 1

    def user(self, uid):
        return next((u for u in self.state["users"] if str(u["uid"]) == str(uid)), None)

    def card(self, card_id):
        return next((c for c in self.state["cards"] if str(c["card_id"]) == str(card_id)), None)

    def order(self, card_id, lend_uid, borrow_uid):
        return next((o for o in self.state["orders"] if o["card_id"] == int(card_id)
                     and o["lend_uid"] == int(lend_uid) and o["borrow_uid"] == int(borrow_uid)), None)

    def dynamics(self, uid=None):
        """One dynamic per conversation (card, lender, borrower): its latest chat, newest first."""
        latest = {}
        for chat in self.state["chats"]:
            card = self.card(chat["card_id"])
            lend = card["owner_id"]
            borrow = chat["to_uid"] if chat["from_uid"] == lend else chat["from_uid"]
            key = (card["card_id"], lend, borrow)
            if uid is not None and int(uid) not in (lend, borrow):
                continue
            if key not in latest or chat["chat_id"] > latest[key]["chat_id"]:
                latest[key] = chat
        result = []
        for (card_id, lend, borrow), chat in latest.items():
            card, lender, borrower = self.card(card_id), self.user(lend), self.user(borrow)
            order = self.order(card_id, lend, borrow)
            unread = sum(1 for c in self.state["chats"] if uid is not None and c["card_id"] == card_id
                         and c["to_uid"] == int(uid) and c["from_uid"] in (lend, borrow) and not c["read"])
            result.append({
                "chat_id": chat["chat_id"], "content": chat["chat_content"], "content_type": chat["chat_content_type"],
                "time": chat["time"], "card_id": card_id, "shop_name": card["shop_name"],
                "discount": card["discount"], "shop_distance": card["shop_distance"],
                "lend_uid": lend, "lend_nickname": lender["nickname"], "lend_avatar": lender["avatar"],
                "lend_credit": lender["credit"], "borrow_uid": borrow, "borrow_nickname": borrower["nickname"],
                "borrow_avatar": borrower["avatar"], "borrow_credit": borrower["credit"], "unread": unread,
                "order_id": order["order_id"] if order else 0, "order_status": order["status"] if order else 0})
        return sorted(result, key=lambda d: -d["chat_id"])

    def unread(self, uid):
        return sum(1 for c in self.state["chats"] if c["to_uid"] == int(uid) and not c["read"])

    def handle(self, path, params):
        parts = [p for p in path.split("/") if p]
        fn, login = ROUTES.get("/".join(parts[-2:]), (None, False))
        if fn is None:
            return 404, {"status": -1, "message": "no such endpoint " + path}
        user = self.user(params.get("uid"))
        if user is not None and user.get("key") != params.get("key"):
            user = None
        if login and user is None:
            return 200, {"status": 2, "message": "not logged in"}
        with self.lock:
            return 200, fn(self, user, params)


@route("dynamic/Get_Dynamic_C", login=False)
def get_dynamic(backend, user, p):
    before = int(p.get("chat_id") or 0)
    size = int(p.get("page_size") or 12)
    items = backend.dynamics(user["uid"] if user else None)
    items = [d for d in items if before == 0 or d["chat_id"] < before][:size]
    data = {"type": 2 if user else 1, "list": items}
    if user:
        data["unread"] = backend.unread(user["uid"])
    return ok(data)


@route("dynamic/Dynamic_Polling_C")
def poll_dynamic(backend, user, p):
    after = int(p.get("chat_id") or 0)
    items = [d for d in backend.dynamics(user["uid"]) if d["chat_id"] > after]
    return ok({"unread": backend.unread(user["uid"]), "list": list(reversed(items))})


@route("order/Get_Near_Order_List_C", login=False)
def near_orders(backend, user, p):
    return ok({"list": ["%s**正在借%s的%s折卡" % (d["borrow_nickname"][:1], d["shop_name"], d["discount"])
                        for d in backend.dynamics()]})


@route("chat/Insert_Chat_C")
def insert_chat(backend, user, p):
    card = backend.card(p.get("card_id"))
    to_user = backend.user(p.get("to_uid"))
    if card is None or to_user is None or not p.get("content"):
        return fail("参数错误")
    chat = {"chat_id": backend.next_id("chats", "chat_id"), "card_id": card["card_id"], "from_uid": user["uid"],
            "to_uid": to_user["uid"], "chat_content": p["content"], "chat_content_type": int(p.get("content_type") or 1),
            "chat_type": 0, "time": now(), "read": 0}
    backend.state["chats"].append(chat)
    return ok({"chat_id": chat["chat_id"]})


class Handler(BaseHTTPRequestHandler):
    backend = None

    def do_GET(self):
        url = urlparse(self.path)
        self.answer(url.path, parse_qs(url.query))

    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        params = parse_qs(url.query)
        params.update(parse_qs(body.decode("utf-8")))
        self.answer(url.path, params)

    def answer(self, path, params):
        code, payload = self.backend.handle(path, {k: v[-1] for k, v in params.items()})
        body = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("stub server: " + (fmt % args) + "\n")


def main():
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 8765
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"), encoding="utf-8") as f:
        Handler.backend = Backend(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
