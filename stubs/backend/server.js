/*
 * Stand-in for the app's own back end (every com.evnetro.network.*Api of the app) and, through
 * ./rapidpro.js, the RapidPro API the app uses. Node's http module only; state lives in memory.
 * Packages, operators, countries and the starting balance come from data.json. The sign-up code
 * that the real service sends by SMS is printed to stdout: "code <requestId> <code>".
 * A Parse user and session for each signed-up number are made on parse-server (PARSE_URL) with the
 * master key. Listens on 127.0.0.1:BACKEND_PORT (default 8080).
 */
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const PORT = Number(process.env.BACKEND_PORT || 8080);
const PARSE_URL = process.env.PARSE_URL || 'http://127.0.0.1:1337/parse';
const PARSE_HEADERS = {
    'X-Parse-Application-Id': 'evnetro',
    'X-Parse-Master-Key': 'evnetro-master',
    'Content-Type': 'application/json'
};
const TYPE_CALL = 1, TYPE_REWARD = 40, TYPE_APP_INSTALL = 44, TYPE_BUY = 21, TYPE_SUBSCRIPTION = 22;

const authRequests = {};   // sign-up requests by id
const operatorCache = {};  // operator lookups by number
const claimedTokens = {};  // purchase token -> authUser
let nextRequestId = 1;
let nextCallId = 1;

class HttpError extends Error {
    constructor(status, errorCode, errorMessage) {
        super(errorMessage);
        this.status = status;
        this.body = {errorCode: errorCode, errorMessage: errorMessage};
    }
}

function now() {
    const d = new Date(), p = n => String(n).padStart(2, '0');
    return `${d.getFullYear()}-${p(d.getMonth() + 1)}-${p(d.getDate())} ${p(d.getHours())}:${p(d.getMinutes())}:${p(d.getSeconds())}`;
}

// Adds minutes (negative for a debit) and the matching history line, newest first.
function record(user, entry) {
    user.minutes = Math.round((user.minutes + (entry.type === TYPE_CALL ? -entry.amount : entry.amount)) * 100) / 100;
    user.history.unshift(Object.assign({account: user.authUser, calldate: now(), ani: user.authUser, dest: '',
        detail: '', billsec: 0}, entry));
}

const state = {
    users: {},
    credit(authUser, minutes, description) {
        const user = state.users[authUser];
        if (!user || !(minutes > 0)) return null;
        record(user, {type: TYPE_APP_INSTALL, amount: minutes, description: description, detail: description});
        return user;
    }
};

// Longest key of table that the number starts with.
function lookup(table, number) {
    let best = null;
    for (const prefix of Object.keys(table)) {
        if (number.startsWith(prefix) && (best === null || prefix.length > best.length)) best = prefix;
    }
    return best;
}

function consult(number) {
    const operator = lookup(data.operators, number);
    const calling = lookup(data.countries, number);
    return {
        operator: operator ? {name: data.operators[operator]} : null,
        country: calling ? data.countries[calling] : null
    };
}

function packages(list, authUser) {
    const calling = lookup(data.countries, authUser);
    const own = list.filter(p => p.country === calling);
    return (own.length ? own : list.filter(p => !p.country)).filter(p => p.status === 'active');
}

async function parse(method, url, body) {
    let res;
    try {
        res = await fetch(PARSE_URL + url, {method: method, headers: PARSE_HEADERS, body: body && JSON.stringify(body)});
    } catch (e) {
        throw new HttpError(500, 0, 'parse-server unreachable: ' + e.message);
    }
    const json = await res.json().catch(() => ({}));
    if (!res.ok) throw new HttpError(500, 0, 'parse-server: ' + (json.error || res.status));
    return json;
}

// A session token of the Parse user named by the number: the user is made on first sign-up (with
// the master key parse-server gives no session then), later sign-ups set a new random password;
// either way the server logs in with that password.
async function parseSession(username) {
    const password = crypto.randomBytes(16).toString('hex');
    const found = await parse('GET', '/users?where=' + encodeURIComponent(JSON.stringify({username: username})));
    if (found.results.length === 0) {
        await parse('POST', '/users', {username: username, password: password});
    } else {
        await parse('PUT', '/users/' + found.results[0].objectId, {password: password});
    }
    return (await parse('GET', '/login?' + new URLSearchParams({username: username, password: password}))).sessionToken;
}

function require400(ok, errorCode, message) {
    if (!ok) throw new HttpError(400, errorCode, message);
}

function authRequest(body) {
    const b = body || {};
    require400(/^\d{8,15}$/.test(b.phone || ''), 1, 'Invalid phone');
    require400((b.name || '').trim() !== '', 2, 'Invalid name');
    require400((b.email || '').includes('@'), 3, 'Invalid email');
    require400(/^\d+$/.test(b.age || '') && b.age > 0 && b.age < 151, 4, 'Invalid age');
    require400(b.gender === 'male' || b.gender === 'female', 5, 'Invalid gender');
    require400(/^[a-z]{2,3}$/.test(b.language || ''), 6, 'Invalid language');
    const requestId = nextRequestId++;
    const code = 10000 + crypto.randomInt(90000);
    authRequests[requestId] = {code: code, phone: b.phone,
        profile: {name: b.name.trim(), email: b.email, age: b.age, gender: b.gender, language: b.language}};
    console.log('code', requestId, code);
    return {requestId: requestId};
}

async function authConfirm(body) {
    const b = body || {};
    const request = authRequests[b.requestId];
    if (!request) throw new HttpError(404, 2, 'Unknown request');
    require400(Number(b.code) === request.code, 1, 'Invalid code');
    const sessionToken = await parseSession(request.phone);
    delete authRequests[b.requestId];
    let user = state.users[request.phone];
    if (!user) {
        user = state.users[request.phone] = {authUser: request.phone, minutes: 0, history: [],
            refCode: crypto.randomBytes(4).toString('hex').toUpperCase()};
        record(user, {type: TYPE_REWARD, amount: data.startMinutes, description: 'Welcome minutes', detail: 'Sign-up'});
    }
    user.profile = request.profile;
    user.authKey = crypto.randomBytes(16).toString('hex');
    return {authKey: user.authKey, sessionToken: sessionToken, refCode: user.refCode};
}

function updateUser(user, b) {
    require400(b.email == null || b.email.includes('@'), 3, 'Invalid email');
    require400(b.birthYear == null || /^\d+$/.test(b.birthYear), 4, 'Invalid birthYear');
    require400(['0', '1', '2'].includes(b.gender), 5, 'Invalid gender');
    for (const key of ['name', 'email', 'birthYear', 'gender']) {
        if (b[key] != null) user.profile[key] = b[key];
    }
    return user.profile;
}

function credits(user) {
    return {minutes: user.minutes, minutesEconomy: Math.round(user.minutes * data.economyFactor * 100) / 100};
}

// Error codes as the app reads them: 1 invalid destination, 2 destination not served by callback,
// 3 first leg (the ani, called first) not allowed, 4 second leg not allowed: too little credit.
function callback(user, b) {
    const dest = String(b.dest || '').replace(/\D/g, '');
    let ani = String(b.ani || '').replace(/\D/g, '');
    // A number without a known country code (e.g. a no-roaming number typed nationally) is
    // taken in the user's own country.
    if (!lookup(data.countries, ani)) ani = lookup(data.countries, user.authUser) + ani;
    require400(['1', '2'].includes(b.type) && ['0', '5'].includes(b.economy), 0, 'Invalid type or economy');
    require400(dest.length >= 8 && dest.length <= 15 && dest !== ani, 1, 'Invalid destination');
    require400(data.callbackCountries.includes(lookup(data.countries, dest)), 2, 'Destination not served by callback');
    require400(/^\d{8,15}$/.test(ani) && data.callbackCountries.includes(lookup(data.countries, ani)), 3, 'Leg 1 not allowed');
    // The stand-in places no real call, so each callback is charged its setup fee (data.json);
    // an economy minute costs 1/economyFactor of a minute.
    const charge = b.economy === '5' ? data.callbackCharge / data.economyFactor : data.callbackCharge;
    require400(user.minutes >= charge, 4, 'Leg 2 not allowed: no credit');
    record(user, {type: TYPE_CALL, amount: charge, ani: ani, dest: dest, description: 'Call',
        detail: (b.economy === '5' ? 'Economy callback +' : 'Callback +') + dest});
    return {callId: nextCallId++};
}

function sendLocation(user, b) {
    const lat = Number(b.lat), lng = Number(b.lng), accuracy = Number(b.accuracy);
    require400(Math.abs(lat) <= 90 && Math.abs(lng) <= 180 && accuracy >= 0, 1, 'Invalid location');
    user.location = {lat: lat, lng: lng, accuracy: accuracy, time: now()};
    return user.location;
}

function claim(user, b, list, type) {
    require400(b.token, 1, 'Missing token');
    require400(!claimedTokens[b.token], 1, 'Token already claimed');
    const item = data[list].find(p => p.store_product_id === b.sku);
    require400(item, 2, 'Unknown product');
    claimedTokens[b.token] = user.authUser;
    record(user, {type: type, amount: item.minutes, description: item.name, detail: b.sku});
    return {minutes: user.minutes};
}

function authUserOf(req) {
    const match = /^Basic (.+)$/.exec(req.headers.authorization || '');
    if (!match) return null;
    const text = Buffer.from(match[1], 'base64').toString();
    const i = text.indexOf(':');
    const user = state.users[text.slice(0, i)];
    return user && user.authKey === text.slice(i + 1) ? user.authUser : null;
}

function parseBody(req, raw) {
    if (!raw) return null;
    if ((req.headers['content-type'] || '').includes('application/x-www-form-urlencoded')) {
        return Object.fromEntries(new URLSearchParams(raw));
    }
    try {
        return JSON.parse(raw);
    } catch (e) {
        throw new HttpError(400, 0, 'Invalid body');
    }
}

const rapidpro = require('./rapidpro')(state);

async function route(req, pathname, body) {
    const key = req.method + ' ' + pathname;
    if (key === 'POST /auth/request') return authRequest(body);
    if (key === 'POST /auth/confirm') return authConfirm(body);
    const authUser = authUserOf(req);
    if (!authUser) throw new HttpError(401, 0, 'Not authorized');
    const user = state.users[authUser];
    let m;
    if (key === 'POST /user/update') return updateUser(user, body || {});
    if (key === 'POST /callback') return callback(user, body || {});
    if (key === 'POST /location') return sendLocation(user, body || {});
    if (key === 'POST /claims/product') return claim(user, body || {}, 'products', TYPE_BUY);
    if (key === 'POST /claims/subscription') return claim(user, body || {}, 'suscriptions', TYPE_SUBSCRIPTION);
    if ((m = /^GET \/numbers\/(\d+)\/operator(\/cached)?$/.exec(key))) {
        if (m[2]) {
            if (!operatorCache[m[1]]) throw new HttpError(504, 0, 'No cached answer');
            return operatorCache[m[1]];
        }
        return (operatorCache[m[1]] = consult(m[1]));
    }
    if ((m = /^GET \/users\/(\d+)\/(credits|packages|history)$/.exec(key))) {
        if (m[1] !== authUser) throw new HttpError(403, 0, 'Other user');
        if (m[2] === 'credits') return credits(user);
        if (m[2] === 'history') return {history: user.history};
        return {packages: {products: packages(data.products, authUser), suscriptions: packages(data.suscriptions, authUser)}};
    }
    throw new HttpError(404, 0, 'Not found');
}

function send(res, status, json) {
    res.writeHead(status, {'Content-Type': 'application/json; charset=utf-8'});
    res.end(JSON.stringify(json));
}

http.createServer((req, res) => {
    let raw = '';
    req.setEncoding('utf8');
    req.on('data', chunk => raw += chunk);
    req.on('end', async () => {
        const url = new URL(req.url, 'http://localhost');
        const pathname = url.pathname.replace(/\/+$/, '') || '/';
        try {
            const body = parseBody(req, raw);
            if (pathname.startsWith('/rapidpro/')) {
                return await rapidpro(req, res, pathname, Object.fromEntries(url.searchParams), body);
            }
            send(res, 200, await route(req, pathname, body));
        } catch (e) {
            if (!(e instanceof HttpError)) console.error(e);
            if (!res.headersSent) send(res, e.status || 500, e.body || {errorCode: 0, errorMessage: e.message});
        }
    });
}).listen(PORT, '127.0.0.1', () => console.log('back end stand-in on 127.0.0.1:' + PORT));
