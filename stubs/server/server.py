#!/usr/bin/env python3
"""The app's server, a small stand-in for the addons backend (Python 3 standard library only).

    python3 stubs/server/server.py [--port 8642] [--data stubs/server/data.json]

Listens on 127.0.0.1. The data file is loaded into memory at start; changes live until exit.
JSON in and out; errors are a non-2xx status with {"message": "..."}. Files in files/ beside
this script are served under GET files/<name>. A "maintenance" message in the data makes every
API route answer 503 with that message.
"""
import argparse
import json
import mimetypes
import os
import re
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
FILES_DIR = os.path.join(HERE, 'files')
PAGE_SIZE = 10

DATA = {}
LOCK = threading.Lock()  # hold while changing DATA


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


def int_param(query, name, default):
    try:
        return int(query.get(name, default))
    except ValueError:
        raise ApiError(400, '%s must be a number' % name)


def find_addon(addon_id):
    for addon in DATA['addons']:
        if addon['id'] == addon_id:
            return addon
    raise ApiError(404, 'Addon not found')


# ---- addons ----

# A missing stat or date sorts as 0, as the rate and download handlers and the app count it.
SORT_KEYS = {
    'latest': lambda a: a.get('created', 0),
    'rate': lambda a: ((a.get('stat') or {}).get('rate') or {}).get('avg', 0),
    'download': lambda a: ((a.get('stat') or {}).get('download') or {}).get('count', 0),
}


def list_addons(req):
    """GET addons?cat=all|mcworld|mcpack&q=text&sort=latest|rate|download&start=N: a page of 10."""
    cat = req.query.get('cat', 'all')
    if cat not in ('all', 'mcworld', 'mcpack'):
        raise ApiError(400, 'Unknown category: %s' % cat)
    sort = req.query.get('sort', 'latest')
    if sort not in SORT_KEYS:
        raise ApiError(400, 'Unknown sort: %s' % sort)
    start = int_param(req.query, 'start', 0)
    if start < 0:
        raise ApiError(400, 'start must not be negative')
    items = DATA['addons']
    if cat != 'all':
        items = [a for a in items if a['type'] == cat]
    text = req.query.get('q', '').strip().lower()
    if text:
        items = [a for a in items if text in a['title'].lower()
                 or any(text in str(tag.get('name', '')).lower() for tag in a.get('tags', []))]
    items = sorted(items, key=SORT_KEYS[sort], reverse=True)
    return 200, items[start:start + PAGE_SIZE]


# ---- event ----

SERVER_START = int(time.time())
INVITE_LINKS = {}  # user id ('' for a caller without X-User-Id) -> that user's invite link


def current_event():
    """data.json "event" with startTime/endTime in seconds: its startOffset/endOffset from the
    server's start, so the stored event runs around now."""
    if 'event' not in DATA:
        raise ApiError(404, 'No event')
    event = dict(DATA['event'])
    event['startTime'] = SERVER_START + event.pop('startOffset', 0)
    event['endTime'] = SERVER_START + event.pop('endOffset', 0)
    event.pop('endedMessage', None)
    return event


def get_event(req):
    """GET event: the current event."""
    return 200, current_event()


def get_ranking(req):
    """GET event/ranking: rows {n, username, count} by count; "me" (with "link" once invited) for
    the X-User-Id user; "message" once the event has ended."""
    rows = sorted(DATA.get('ranking', []), key=lambda r: r['count'], reverse=True)
    answer = {'ranking': [{'n': i + 1, 'username': r['username'], 'count': r['count']} for i, r in enumerate(rows)]}
    if req.user_id:
        n = next((i + 1 for i, r in enumerate(rows) if r['userid'] == req.user_id), -1)
        me = dict(answer['ranking'][n - 1]) if n > 0 else {'n': -1, 'username': req.user_id, 'count': 0}
        if req.user_id in INVITE_LINKS:
            me['link'] = INVITE_LINKS[req.user_id]
        answer['me'] = me
    if time.time() >= current_event()['endTime']:
        answer['message'] = DATA['event'].get('endedMessage', 'The event has ended.')
    return 200, answer


def invite(req):
    """POST event/invite: the caller's invite link, made once per user, while the event runs;
    counts the invite in the ranking for a signed-in user."""
    event = current_event()
    if not event.get('enabled') or not event['startTime'] <= time.time() < event['endTime']:
        raise ApiError(400, 'The event is not running')
    link = INVITE_LINKS.setdefault(req.user_id or '', 'http://%s/invite/%s' % (
        req.headers.get('Host', '127.0.0.1'), uuid.uuid4().hex[:10]))
    if req.user_id:
        ranking = DATA.setdefault('ranking', [])
        row = next((r for r in ranking if r['userid'] == req.user_id), None)
        if row is None:
            row = {'userid': req.user_id, 'username': req.user_id, 'count': 0}
            ranking.append(row)
        row['count'] += 1
    return 200, {'link': link}


# ---- addon detail and review ----

def record_download(req):
    """POST addons/{id}/download: counts one download; answers {"download": n}."""
    addon = find_addon(req.match.group(1))
    download = addon.setdefault('stat', {}).setdefault('download', {'count': 0})
    download['count'] = download.get('count', 0) + 1
    return 200, {'download': download['count']}


def rate_addon(req):
    """POST addons/{id}/rate {"rate": 1..5}: adds one rate to the addon's stat.rate and its
    review count; answers the new {count, sum, avg}."""
    addon = find_addon(req.match.group(1))
    rate = req.body.get('rate')
    if isinstance(rate, bool) or not isinstance(rate, int) or not 1 <= rate <= 5:
        raise ApiError(400, 'rate must be a whole number from 1 to 5')
    stat = addon.setdefault('stat', {})
    old = stat.get('rate') or {}
    count = old.get('count', 0) + 1
    total = old.get('sum', 0) + rate
    stat['rate'] = {'count': count, 'sum': total, 'avg': round(total / count, 1)}
    review = stat.setdefault('review', {'count': 0})
    review['count'] = review.get('count', 0) + 1
    return 200, stat['rate']


# ---- addon requests ----

REQUEST_LIKES = {}  # request id -> ids of the users who like it ('' for a caller without X-User-Id)
REPORTS = []  # {"request", "user", "reason"}, kept in memory only


def find_request(request_id):
    for request in DATA.get('requests', []):
        if request['id'] == request_id:
            return request
    raise ApiError(404, 'Request not found')


def request_view(request, user_id):
    """The request as the caller sees it, with liked_by_me for the X-User-Id user."""
    view = dict(request)
    view['liked_by_me'] = (user_id or '') in REQUEST_LIKES.get(request['id'], set())
    return view


def require_owner(req, request):
    if not req.user_id or req.user_id != request['user']['userid']:
        raise ApiError(403, 'Only the owner of this request can change it')


def list_requests(req):
    """GET requests: every addon request."""
    return 200, [request_view(r, req.user_id) for r in DATA.get('requests', [])]


def get_request(req):
    """GET requests/{id}."""
    return 200, request_view(find_request(req.match.group(1)), req.user_id)


def like_request(req):
    """POST requests/{id}/like {"like": true|false}: one like per user; answers the request."""
    request = find_request(req.match.group(1))
    like = req.body.get('like')
    if not isinstance(like, bool):
        raise ApiError(400, 'like must be true or false')
    likers = REQUEST_LIKES.setdefault(request['id'], set())
    likes = request.setdefault('likes', {'count': 0})
    user = req.user_id or ''
    if like and user not in likers:
        likers.add(user)
        likes['count'] += 1
    elif not like and user in likers:
        likers.remove(user)
        likes['count'] -= 1
    return 200, request_view(request, req.user_id)


def delete_request(req):
    """POST requests/{id}/delete: the owner only."""
    request = find_request(req.match.group(1))
    require_owner(req, request)
    DATA['requests'].remove(request)
    return 200, {'ok': True}


def edit_request(req):
    """POST requests/{id} {title, description, url, category}: the owner only; answers the request."""
    request = find_request(req.match.group(1))
    require_owner(req, request)
    for key in ('title', 'description', 'url', 'category'):
        if key in req.body:
            request[key] = str(req.body[key])
    return 200, request_view(request, req.user_id)


def report_request(req):
    """POST requests/{id}/report {"reason": "..."}: a non-empty reason."""
    request = find_request(req.match.group(1))
    reason = str(req.body.get('reason') or '').strip()
    if not reason:
        raise ApiError(400, 'Please give a reason')
    REPORTS.append({'request': request['id'], 'user': req.user_id, 'reason': reason})
    return 200, {'ok': True}


# (method, path pattern, handler). A handler takes the request (req.match, req.query, req.body,
# req.user_id) and returns (status, JSON value) or raises ApiError.
ROUTES = [
    ('GET', r'addons', list_addons),
    ('GET', r'requests', list_requests),
    ('GET', r'requests/([^/]+)', get_request),
    ('POST', r'requests/([^/]+)/like', like_request),
    ('POST', r'requests/([^/]+)/delete', delete_request),
    ('POST', r'requests/([^/]+)/report', report_request),
    ('POST', r'requests/([^/]+)', edit_request),
    ('POST', r'addons/([^/]+)/download', record_download),
    ('POST', r'addons/([^/]+)/rate', rate_addon),
    ('GET', r'event', get_event),
    ('GET', r'event/ranking', get_ranking),
    ('POST', r'event/invite', invite),
]


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self):
        self.dispatch('GET')

    def do_POST(self):
        self.dispatch('POST')

    def dispatch(self, method):
        url = urlparse(self.path)
        path = url.path.strip('/')
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        self.user_id = self.headers.get('X-User-Id')
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length) if length else b''
        try:
            if method == 'GET' and path.startswith('files/'):
                return self.send_file(path[len('files/'):])
            try:
                self.body = json.loads(raw.decode('utf-8')) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, 'Body is not JSON')
            if DATA.get('maintenance'):
                raise ApiError(503, DATA['maintenance'])
            for route_method, pattern, handler in ROUTES:
                self.match = re.fullmatch(pattern, path)
                if route_method == method and self.match:
                    with LOCK:
                        status, value = handler(self)
                    return self.send_json(status, value)
            raise ApiError(404, 'Not found: %s %s' % (method, path))
        except ApiError as e:
            self.send_json(e.status, {'message': e.message})
        except Exception as e:
            self.send_json(500, {'message': 'Server error: %r' % e})

    def send_json(self, status, value):
        body = json.dumps(value).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_file(self, name):
        file_path = os.path.join(FILES_DIR, os.path.basename(name))
        if not os.path.isfile(file_path):
            raise ApiError(404, 'File not found: %s' % name)
        with open(file_path, 'rb') as f:
            body = f.read()
        self.send_response(200)
        self.send_header('Content-Type', mimetypes.guess_type(file_path)[0] or 'application/octet-stream')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8642)
    parser.add_argument('--data', default=os.path.join(HERE, 'data.json'))
    args = parser.parse_args()
    with open(args.data, encoding='utf-8') as f:
        DATA.update(json.load(f))
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print('Serving on http://127.0.0.1:%d/' % args.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
