#!/usr/bin/env python3
"""Stand-in for the app's backend (not rebuilt here; this is a small working replacement).

Every URL in the app is one backend: requests are routed by their last two path segments
(dynamic/Get_Dynamic_C), whatever the host. State lives in memory, seeded from seed.json beside
this file. Answers are JSON: status 0 ok with data, 2 not logged in, -3 with a message.
A request is signed in when its uid and key parameters match a user's session.

    python3 stubs/server/server.py [--port 8765]     (port 0 picks a free one)
It prints "listening on PORT" once it serves, and the SMS codes it "sends" to its log (stderr).
"""
import base64
import copy
import email.policy
import hashlib
import hmac
import json
import os
import random
import sys
import threading
import time
import uuid
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ROUTES = {}
UPLOAD_SECRET = b"ishare-app-upload"  # the bucket's secret key, as the app signs its upload tokens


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
        self.codes = {}
        self.files = {}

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


def public_user(u):
    return {"uid": u["uid"], "nickname": u["nickname"], "avatar": u["avatar"], "gender": u["gender"],
            "phone": u.get("phone") or "", "check_credit": u["credit"]}


def session(backend, u):
    u["key"] = uuid.uuid4().hex
    return {"uid": str(u["uid"]), "key": u["key"]}


def check_code(backend, phone, code):
    return code and backend.codes.get(phone) == code


@route("auth/send_code", login=False)
def send_code(backend, user, p):
    code = "%06d" % random.randint(0, 999999)
    backend.codes[p.get("phone")] = code
    sys.stderr.write("stub server: SMS code for %s: %s\n" % (p.get("phone"), code))
    return ok()


@route("auth/register", login=False)
def register(backend, user, p):
    phone = p.get("phone")
    if not check_code(backend, phone, p.get("code")):
        return fail("验证码错误")
    if any(u.get("phone") == phone for u in backend.state["users"]):
        return fail("该手机号已注册")
    u = {"uid": backend.next_id("users", "uid"), "phone": phone, "pwd": p.get("pwd"), "nickname": "", "gender": "",
         "avatar": "", "open_id": None, "balance": "0.00", "credit": 0, "channel": p.get("channel")}
    backend.state["users"].append(u)
    return ok(session(backend, u))


@route("auth/getpwd", login=False)
def code_login(backend, user, p):
    u = next((u for u in backend.state["users"] if u.get("phone") == p.get("phone")), None)
    if not check_code(backend, p.get("phone"), p.get("code")):
        return fail("验证码错误")
    if u is None:
        return fail("该手机号还没有注册")
    return ok(session(backend, u))


@route("user/Login_C", login=False)
def wechat_login(backend, user, p):
    open_id = p.get("open_id") or ""
    if p.get("check") != hashlib.md5(("ishare" + open_id).encode("utf-8")).hexdigest():
        return fail("校验失败")
    u = next((u for u in backend.state["users"] if u.get("open_id") == open_id), None)
    if u is None:
        u = {"uid": backend.next_id("users", "uid"), "phone": None, "pwd": None, "nickname": "", "gender": "",
             "avatar": "", "open_id": open_id, "union_id": p.get("union_id"), "balance": "0.00", "credit": 0}
        backend.state["users"].append(u)
    data = public_user(u)
    data.update(session(backend, u))
    return ok(data)


@route("user/Get_User_C")
def get_user(backend, user, p):
    return ok(public_user(user))


@route("user/Update_User_C")
def update_user(backend, user, p):
    for field in ("nickname", "avatar", "gender"):
        if p.get(field):
            user[field] = p[field]
    return ok(public_user(user))


@route("user/Update_Pwd_C")
def update_pwd(backend, user, p):
    if user.get("pwd") != p.get("old_pwd"):
        return fail("密码错误", -1)
    user["pwd"] = p.get("new_pwd")
    return ok()


@route("collection/Get_Collection_Id_C")
def collection_ids(backend, user, p):
    return ok({"card_ids": [{"card_id": c["card_id"]} for c in backend.state["collections"] if c["uid"] == user["uid"]]})


@route("collection/Get_Collection_C")
def collections(backend, user, p):
    return ok([backend.card(c["card_id"]) for c in backend.state["collections"] if c["uid"] == user["uid"]])


@route("card/Get_Card_Detail_C", login=False)
def card_detail(backend, user, p):
    card = backend.card(p.get("card_id"))
    return ok(card) if card else fail("没有这张卡")


@route("card/Promo_Card_C", login=False)
def promo_cards(backend, user, p):
    standard = ("uid", "key", "longitude", "latitude", "page_num", "page_size", "title")
    wanted = {k: v for k, v in p.items() if k not in standard}
    cards = [c for c in backend.state["cards"] if all(str(c.get(k)) == v for k, v in wanted.items())]
    size, page = int(p.get("page_size") or 12), int(p.get("page_num") or 1)
    return {"status": 0, "title": p.get("title") or "精选好卡", "data": cards[(page - 1) * size:page * size]}


def chat_json(backend, c):
    sender = backend.user(c["from_uid"])
    return {"chat_id": c["chat_id"], "card_id": c.get("card_id", 0), "from_uid": str(c["from_uid"]),
            "to_uid": str(c.get("to_uid", "")), "chat_content": c["chat_content"],
            "chat_content_type": c["chat_content_type"], "chat_type": c.get("chat_type", 0), "time": c["time"],
            "from_userName": sender["nickname"] if sender else "客服"}


def conversation(backend, user, p):
    other = int(p.get("to_uid") or 0)
    return [c for c in backend.state["chats"] if c["card_id"] == int(p.get("card_id") or 0)
            and {c["from_uid"], c["to_uid"]} == {user["uid"], other}]


@route("chat/Get_Chat_New_C")
def chat_history(backend, user, p):
    before, size = int(p.get("last_chatid") or 0), int(p.get("page_size") or 20)
    chats = sorted((c for c in conversation(backend, user, p) if before == 0 or c["chat_id"] < before),
                   key=lambda c: -c["chat_id"])[:size]
    return ok([chat_json(backend, c) for c in chats])


@route("chat/Chat_Polling_C")
def chat_polling(backend, user, p):
    after = int(p.get("last_chatid") or 0)
    chats = sorted((c for c in conversation(backend, user, p) if c["chat_id"] > after), key=lambda c: -c["chat_id"])
    card = backend.card(p.get("card_id"))
    data = {"chat": [chat_json(backend, c) for c in chats]}
    if card:
        other = int(p.get("to_uid") or 0)
        lend, borrow = (user["uid"], other) if card["owner_id"] == user["uid"] else (card["owner_id"], user["uid"])
        order = backend.order(card["card_id"], lend, borrow)
        if order:
            data["order"] = {"order_id": order["order_id"], "status": order["status"], "pay": order["pay"]}
    return ok(data)


@route("chat/Clear_Unread_Chat_Num_C")
def clear_unread(backend, user, p):
    for c in backend.state["chats"]:
        if c["card_id"] == int(p.get("card_id") or 0) and c["from_uid"] == int(p.get("to_uid") or 0) and c["to_uid"] == user["uid"]:
            c["read"] = 1
    return ok({"total": backend.unread(user["uid"])})


@route("dynamic/Get_Dynamic_Detail_C")
def dynamic_detail(backend, user, p):
    card, other = backend.card(p.get("card_id")), backend.user(p.get("with_uid"))
    if card is None or other is None:
        return fail("没有这条动态")
    lend, borrow = (user, other) if card["owner_id"] == user["uid"] else (backend.user(card["owner_id"]), user)
    order = backend.order(card["card_id"], lend["uid"], borrow["uid"])
    return ok({"order_id": order["order_id"] if order else 0, "order_status": order["status"] if order else 0,
               "pay": order["pay"] if order else 0, "lend_user": public_user(lend), "borrow_user": public_user(borrow),
               "card": card})


def own_order(backend, user, order_id):
    order = next((o for o in backend.state["orders"] if str(o["order_id"]) == str(order_id)), None)
    return order if order and user["uid"] in (order["lend_uid"], order["borrow_uid"]) else None


@route("order/Add_Order_C")
def add_order(backend, user, p):
    card = backend.card(p.get("card_id"))
    if card is None or card["owner_id"] != user["uid"]:
        return fail("只有卡主可以填写价格")
    order = backend.order(card["card_id"], user["uid"], int(p.get("borrow_uid") or 0))
    if order is None:
        order = {"order_id": backend.next_id("orders", "order_id"), "card_id": card["card_id"],
                 "lend_uid": user["uid"], "borrow_uid": int(p["borrow_uid"])}
        backend.state["orders"].append(order)
    order.update(status=2, pay=float(p.get("pay") or 0))
    return ok({"order_id": order["order_id"]})


@route("order/Update_Pay_New_C")
def update_pay(backend, user, p):
    order = own_order(backend, user, p.get("order_id"))
    if order is None:
        return fail("没有这个订单")
    order["pay"] = float(p.get("pay") or 0)
    return ok()


@route("order/Update_Order_C")
def update_order(backend, user, p):
    order = own_order(backend, user, p.get("id"))
    if order is None:
        return fail("没有这个订单")
    order.update(status=int(p.get("status") or 0), pay=float(p.get("pay") or order["pay"]))
    return ok()


@route("order/Cancel_Order_C")
def cancel_order(backend, user, p):
    order = backend.order(p.get("card_id"), user["uid"], p.get("borrow_uid"))
    if order is None:
        return fail("没有这个订单")
    order.update(status=0, pay=0)
    return ok()


def usable_coupons(backend, user, pay):
    return [c for c in backend.state["coupons"] if c["uid"] == user["uid"] and c["status"] == 1
            and not c["is_expired"] and c["consume"] <= pay]


@route("pay/Get_Pay_Detail_C")
def pay_detail(backend, user, p):
    order = own_order(backend, user, p.get("order_id"))
    if order is None:
        return fail("没有这个订单")
    coupons = usable_coupons(backend, user, order["pay"])
    data = {"pay": order["pay"], "wallet": float(user["balance"]), "usable_coupons": coupons}
    if coupons:
        data["coupon"] = max(coupons, key=lambda c: c["preferential"])
    return ok(data)


@route("wallet/Wallet_Pay_C")
def wallet_pay(backend, user, p):
    order = own_order(backend, user, p.get("order_id"))
    if order is None or order["borrow_uid"] != user["uid"] or order["status"] != 2:
        return fail("订单不能支付")
    coupon = next((c for c in usable_coupons(backend, user, order["pay"]) if str(c["id"]) == p.get("coupon_id")), None)
    coupon_pay = min(coupon["preferential"], order["pay"]) if coupon else 0
    wallet_pay = round(order["pay"] - coupon_pay, 2)
    if wallet_pay > float(user["balance"]):
        return fail("余额不足")
    lender, card = backend.user(order["lend_uid"]), backend.card(order["card_id"])
    user["balance"] = "%.2f" % (float(user["balance"]) - wallet_pay)
    lender["balance"] = "%.2f" % (float(lender["balance"]) + order["pay"])
    if coupon:
        coupon["status"] = 0
    order["status"] = 3
    for who, other, kind, money in ((user, lender, 3, wallet_pay), (lender, user, 4, order["pay"])):
        backend.state["bills"].append({"uid": who["uid"], "order_id": order["order_id"], "shop_name": card["shop_name"],
                                       "shop_addr": card["shop_location"], "time": now(), "trade_user_name": other["nickname"],
                                       "money": "%.2f" % money, "status": 0, "type": kind, "coupon_pay": coupon_pay if kind == 3 else 0,
                                       "wallet_pay": wallet_pay if kind == 3 else 0, "wechat_pay": 0})
    return ok()


@route("weixin/Weixin_Pay_C")
def weixin_pay(backend, user, p):
    order = own_order(backend, user, p.get("order_id"))
    if order is None:
        return fail("没有这个订单")
    return ok({"appid": "wx-ishare", "partnerid": "ishare", "prepayid": uuid.uuid4().hex, "package": "Sign=WXPay",
               "noncestr": uuid.uuid4().hex, "timestamp": str(int(time.time())), "sign": uuid.uuid4().hex})


@route("comment/Add_Comment_C")
def add_comment(backend, user, p):
    if not p.get("comment"):
        return fail("请填写评论")
    backend.state["comments"].append({"uid": user["uid"], "card_id": int(p.get("card_id") or 0),
                                      "comment": p["comment"], "rating": float(p.get("rating") or 0), "time": now()})
    return ok()


@route("coupons/Get_Coupon_C")
def get_coupons(backend, user, p):
    size, page = int(p.get("page_size") or 10), int(p.get("page_num") or 1)
    mine = [c for c in backend.state["coupons"] if c["uid"] == user["uid"]]
    return ok(mine[(page - 1) * size:page * size])


@route("wallet/Get_Wallet_C")
def get_wallet(backend, user, p):
    return ok({"wallet": user["balance"]})


@route("bill/Get_Bill_C")
def get_bills(backend, user, p):
    return ok([b for b in reversed(backend.state["bills"]) if b["uid"] == user["uid"]])


@route("wallet/Withdrawals_C")
def withdraw(backend, user, p):
    money = float(p.get("pay") or 0)
    if money <= 0 or money > float(user["balance"]):
        return fail("提现金额超过余额")
    user["balance"] = "%.2f" % (float(user["balance"]) - money)
    backend.state["bills"].append({"uid": user["uid"], "order_id": 0, "shop_name": "", "shop_addr": "", "time": now(),
                                   "trade_user_name": user["nickname"], "money": "%.2f" % money, "status": 1, "type": -1,
                                   "coupon_pay": 0, "wallet_pay": 0, "wechat_pay": 0})
    return ok()


@route("service/Get_Service_Chat_C")
def service_chats(backend, user, p):
    before, size = int(p.get("last_chatid") or 0), int(p.get("size") or 20)
    chats = sorted((c for c in backend.state["service_chats"] if c["uid"] == user["uid"]
                    and (before == 0 or c["chat_id"] < before)), key=lambda c: -c["chat_id"])[:size]
    return ok([chat_json(backend, c) for c in chats])


AD_PAGE = """<!DOCTYPE html><html><head><meta charset="utf-8"><title>卡帮活动</title></head><body>
<h1>本周好卡</h1>
<button onclick="jsInteract.setTitle('本周好卡')">标题</button>
<button onclick="jsInteract.nativeLogin()">登录</button>
<button onclick="jsInteract.wechatShare('本周好卡', location.href, '好卡一起借')">分享</button>
<button onclick="jsInteract.schemeJump('ishare://card_list?promo=sport&title=运动好卡')">运动好卡</button>
<button onclick="jsInteract.schemeJump('ishare://card_detail?card_id=1')">Green Tea House</button>
</body></html>"""


class Handler(BaseHTTPRequestHandler):
    """JSON endpoints, plus the Qiniu form upload (POST / multipart), the uploaded files (GET /KEY)
    and the ad page (GET /ad/...)."""
    backend = None

    def do_GET(self):
        url = urlparse(self.path)
        stored = self.backend.files.get(url.path.lstrip("/"))
        if stored is not None:
            return self.send(200, stored, "image/jpeg")
        if url.path.startswith("/ad/"):
            return self.send(200, AD_PAGE.encode("utf-8"), "text/html; charset=utf-8")
        self.answer(url.path, parse_qs(url.query))

    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get_content_type() == "multipart/form-data":
            return self.upload(body)
        params = parse_qs(url.query)
        params.update(parse_qs(body.decode("utf-8")))
        self.answer(url.path, params)

    def upload(self, body):
        message = BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body)
        fields = {part.get_param("name", header="content-disposition"): part.get_payload(decode=True)
                  for part in message.iter_parts()}
        key = (fields.get("key") or b"").decode()
        try:
            access_key, sign, encoded_policy = fields["token"].decode().split(":")
            expected = base64.urlsafe_b64encode(hmac.new(UPLOAD_SECRET, encoded_policy.encode(), hashlib.sha1).digest())
            policy = json.loads(base64.urlsafe_b64decode(encoded_policy))
            valid = (hmac.compare_digest(expected.decode(), sign) and policy["scope"] == "ishare:" + key
                     and policy["deadline"] > time.time())
        except (KeyError, ValueError):
            valid = False
        if not valid:
            return self.send(401, json.dumps({"error": "bad token"}).encode(), "application/json")
        self.backend.files[key] = fields["file"]
        self.send(200, json.dumps({"key": key, "hash": hashlib.md5(fields["file"]).hexdigest()}).encode(), "application/json")

    def answer(self, path, params):
        code, payload = self.backend.handle(path, {k: v[-1] for k, v in params.items()})
        self.send(code, json.dumps(payload, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def send(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("X-Reqid", uuid.uuid4().hex)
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
