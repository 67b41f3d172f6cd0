#!/usr/bin/env python3
"""Stand-in for the operator's web services (SOAP .asmx operations, .ashx handlers, fare REST
service) at the app's LIVE URLs. Every answer is computed from the network data file
(default network.json beside this file). Usage: operator_service.py [network.json]
Listens on 127.0.0.1:80; stubs/hosts maps the LIVE host names there."""
import json, math, os, re, sys
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from xml.sax.saxutils import escape, quoteattr

NET = json.load(open(sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'network.json')))
STOPS, ROUTES = NET['stops'], NET['routes']
DIRS = {'O': 'outbound', 'I': 'inbound'}


def el(name, value=''):
    return '<%s>%s</%s>' % (name, escape(str(value)), name)


def desc(no):
    return '%s, %s' % (STOPS[no]['address'], STOPS[no]['location'])


def dist(a, b):
    a, b = STOPS[a], STOPS[b]
    return math.hypot((a['lat'] - b['lat']) * 111320, (a['lng'] - b['lng']) * 111320 * math.cos(math.radians(a['lat'])))


def route(number):
    return next((r for r in ROUTES if r['number'].lower() == (number or '').strip().lower()), None)


def seq(r, d):
    return [s[0] for s in r[DIRS[d]]['stops']]


def serving(stop):
    return [(r, d, seq(r, d).index(stop)) for r in ROUTES for d in DIRS if stop in seq(r, d)]


def soap(op, body):
    return ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">'
            '<soap:Body><%sResponse xmlns="http://zalvira.ie/"><%sResult>%s</%sResult></%sResponse></soap:Body></soap:Envelope>' % (op, op, body, op, op))


def destinations(p):
    return ''.join('<Destination>%s%s%s%s%s</Destination>' % (el('StopNumber', n), el('Type', 'BusStop'), el('Longitude', s['lng']),
                   el('Latitude', s['lat']), el('Description', desc(n))) for n, s in STOPS.items())


def real_time(p):
    stop = p.get('stopId', '')
    if stop not in STOPS:
        return ''
    now = datetime.now().astimezone().replace(microsecond=0)
    day0, end, deps = now.replace(hour=0, minute=0, second=0), now + timedelta(minutes=NET['lookAheadMinutes']), []
    for r, d, k in serving(stop):
        if k == len(seq(r, d)) - 1:
            continue
        first, last = (int(t[:2]) * 60 + int(t[3:]) for t in (r['first'], r['last']))
        for day in (-1, 0, 1):
            for t in range(first, last + 1, r['every']):
                dep = day0 + timedelta(days=day, minutes=t + k * r['minutesPerStop'])
                if now <= dep <= end:
                    deps.append((dep, r['number'], r[DIRS[d]]['towards'], r['note']))
    deps.sort()
    if not deps:
        notes = [NET['noServiceNote']] + [r['note'] for r, d, k in serving(stop) if r['note']]
        deps = [(None, '', '', ' '.join(dict.fromkeys(notes)))]
    return ''.join('<StopData>%s%s%s%s%s%s%s</StopData>' % (
        el('ServiceDelivery_ResponseTimestamp', now.isoformat()), el('MonitoredVehicleJourney_PublishedLineName', line),
        el('MonitoredVehicleJourney_DestinationName', towards), el('MonitoredVehicleJourney_Monitored', 'true' if dep else ''),
        el('MonitoredVehicleJourney_InCongestion', 'false' if dep else ''), el('MonitoredCall_ExpectedDepartureTime', dep.isoformat() if dep else ''),
        el('LineNote', note)) for dep, line, towards, note in deps)


def route_xml(r):
    o, i = r['outbound'], r['inbound']
    return '<Route>%s</Route>' % ''.join(el(k, v) for k, v in (
        ('Number', r['number']), ('SeqNumber', ROUTES.index(r) + 1), ('From', o['from']), ('Towards', o['towards']),
        ('IsStaged', str(r['staged']).lower()), ('OutboundPattern', r['number'] + ':O' if o['stops'] else ''), ('OutboundFrom', o['from']),
        ('OutboundTowards', o['towards']), ('OutboundVia', o['via']), ('InboundPattern', r['number'] + ':I' if i['stops'] else ''),
        ('InboundFrom', i['from']), ('InboundTowards', i['towards']), ('InboundVia', i['via']), ('Description', r['description']),
        ('IsXpresso', str(r['xpresso']).lower()), ('IsNitelink', str(r['nitelink']).lower()), ('IsMinimumFare', str(r['minimumFare']).lower())))


def routes_for_stop(p):
    return ''.join('<Route>%s%s</Route>' % (el('Number', r['number']), el('Towards', r['outbound']['towards']))
                   for r in ROUTES if any(p.get('stopId', '') in seq(r, d) for d in DIRS))


def all_routes(p):
    return ''.join(route_xml(r) for r in ROUTES if r['number'].lower().startswith(p.get('filter', '').strip().lower()))


def route_stops(p, fare=False):
    r, d = route(p.get('route')), p.get('direction', '').strip().upper()[:1]
    if not r or d not in DIRS:
        return ''
    return ''.join('<Stop>%s%s%s%s%s%s%s%s</Stop>' % (
        el('StopNumber', n), el('Latitude', STOPS[n]['lat']), el('Longitude', STOPS[n]['lng']), el('Route', r['number']), el('Direction', d),
        el('Address', STOPS[n]['address']), el('Location', STOPS[n]['location']),
        el('StageNumber', stage) + el('IsStagePoint', str(point).lower()) if fare else '') for n, stage, point in r[DIRS[d]]['stops'])


def plan(a, b):
    opts = []
    for r, d, i in serving(a):
        s = seq(r, d)
        for j in range(i + 1, len(s)):
            x = s[j]
            if x == b:
                opts.append((0, j - i, [(r, d, i, j)]))
            for y in STOPS:
                if y == b or dist(x, y) > NET['walkMetres']:
                    continue
                for r2, d2, k in serving(y):
                    s2 = seq(r2, d2)
                    if r2 is not r and b in s2[k + 1:]:
                        m = s2.index(b, k + 1)
                        opts.append((1, j - i + m - k + 2 * (x != y), [(r, d, i, j)] + ([(None, x, y)] if x != y else []) + [(r2, d2, k, m)]))
    return min(opts, key=lambda o: o[:2])[2] if opts else []


def stage(step, leg):
    if leg[0] is None:
        a, b, routes = leg[1], leg[2], ''
    else:
        r, d, i, j = leg
        s = seq(r, d)[i:j + 1]
        a, b = s[0], s[-1]
        routes = '<Route>%s%s%s%s</Route>' % (el('Number', '%s:%s' % (r['number'], d)), el('SeqNumber', i + 1), el('Towards', r[DIRS[d]]['towards']),
                                                ''.join('<Destinations>%s%s%s%s%s</Destinations>' % (el('StopNumber', n), el('Type', 'BusStop'),
                                                        el('Longitude', STOPS[n]['lng']), el('Latitude', STOPS[n]['lat']), el('Description', desc(n))) for n in s))
    metres = sum(dist(m, n) for m, n in zip(s, s[1:])) if routes else dist(a, b)
    return '<Stage>%s%s%s%s%s%s%s%s%s%s%s%s%s<Routes>%s</Routes></Stage>' % (
        el('StepNo', step), el('TravelMode', 'TakeBus' if routes else 'Walk'), el('FromAddress', desc(a)), el('FromStopNo', a),
        el('FromLatitude', STOPS[a]['lat']), el('FromLongitude', STOPS[a]['lng']), el('FromStopType', 'BusStop'), el('ToAddress', desc(b)),
        el('ToStopNo', b), el('ToLatitude', STOPS[b]['lat']), el('ToLongitude', STOPS[b]['lng']), el('ToStopType', 'BusStop'),
        el('EarthDistance', round(metres)), routes)


def route_plans(p):
    a, b = p.get('startStopNumber', ''), p.get('endStopNumber', '')
    legs = plan(a, b) if a in STOPS and b in STOPS else []
    if not legs:
        return '<RoutePlan/>'
    return '<RoutePlan>%s%s<Options><Option>%s<Stages>%s</Stages></Option></Options></RoutePlan>' % (
        el('From', desc(a)), el('To', desc(b)), el('Id', 1), ''.join(stage(n, leg) for n, leg in enumerate(legs)))


def fare_xml(name, cost, category, details):
    return '<%s>%s%s%s</%s>' % (name, el('Cost', cost), el('FareCategoryName', category), el('OuterSuburbanDetails', details), name)


def fare(number, direction, boarding, alighting):
    r, d, out = route(number), direction.upper(), ''
    if r and not r['staged']:
        fares, details = r['flatFares'], r['flatDetails']
    elif r and d in DIRS:
        stops = {s[0]: s for s in r[DIRS[d]]['stops']}
        order = seq(r, d)
        if boarding not in stops or alighting not in stops or order.index(boarding) >= order.index(alighting):
            return '<FareCalculation/>'
        begin, end = stops[boarding][1], stops[alighting][1]
        count = max(1, (end + 100 if end < begin else end) - begin + 1 - stops[alighting][2])
        band = next(b for b in NET['fareBands'] if count <= b['upToStages'])
        fares, details = band['fares'], band['details']
        out = '<BoardingStop>%s%s</BoardingStop><AlightingStop>%s%s</AlightingStop>%s' % (
            el('StopNumber', boarding), el('StopStage', begin), el('StopNumber', alighting), el('StopStage', end), el('TotalStages', count - 1))
    else:
        return '<FareCalculation/>'
    return '<FareCalculation>%s<Fares>%s</Fares>%s<FareNotes>%s</FareNotes></FareCalculation>' % (
        out, ''.join(fare_xml('Fare', c, n, details) for n, c in fares), fare_xml('FirstFare', fares[0][1], fares[0][0], details),
        ''.join(el('Note', n) for n in NET['fareNotes']))


def map_points(q):
    (n, e), (s, w) = ([float(v) for v in q.get(k, [d])[0].split(',')] for k, d in (('ne', '90,180'), ('sw', '-90,-180')))
    return '<points>%s</points>' % ''.join('<point stopnumber=%s lat=%s lng=%s address=%s routes=%s/>' % (
        quoteattr(no), quoteattr(str(st['lat'])), quoteattr(str(st['lng'])), quoteattr(desc(no)),
        quoteattr(','.join(r['number'] for r in ROUTES if any(no in seq(r, d) for d in DIRS))))
        for no, st in STOPS.items() if s <= st['lat'] <= n and w <= st['lng'] <= e)


def news():
    return '<?xml version="1.0" encoding="utf-8"?><rss version="2.0"><channel><title>News</title>%s</channel></rss>' % ''.join(
        '<item>%s</item>' % ''.join(el(k, i[k]) for k in ('title', 'link', 'description', 'pubDate')) for i in NET['news'])


OPS = {'GetAllDestinations': destinations, 'GetRealTimeStopData_ForceLineNoteVisit': real_time,
       'GetRoutesServicedByStopNumber': routes_for_stop, 'GetRoutesIncNiteLink_MobileFareCalc': all_routes,
       'GetStopDataByRouteAndDirection': route_stops, 'GetStopDataByRouteAndDirection_MobileFareCalc': lambda p: route_stops(p, True),
       'GetRoutePlans': route_plans}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    disable_nagle_algorithm = True

    def answer(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8', 'replace')
        url = urlsplit(self.path)
        q, path = parse_qs(url.query), url.path
        fare_path = re.match(r'/api/FareCalculateService/([^/]+)/([^/]+)/([^/]+)/([^/]+)$', path)
        op = q.get('op', [''])[0]
        if path.endswith('.asmx') and op in OPS:
            params = dict(re.findall(r'<(?:\w+:)?(\w+)>([^<]*)</', body))
            xml = soap(op, OPS[op](params))
        elif path.endswith('/RTPIMapHandler.ashx'):
            xml = map_points(q)
        elif path.endswith('/NewsHandler.ashx'):
            xml = news()
        elif fare_path:
            xml = fare(*fare_path.groups())
        else:
            self.send_error(404)
            return
        data = xml.encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'text/xml; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = answer


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', 80), Handler).serve_forever()
