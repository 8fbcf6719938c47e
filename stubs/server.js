// Stub server: stands in for the shop's member API (/api/...) and the partner card service's API
// (/orico/...) for local runs and tests. Node 20, no packages. All state is kept in memory, seeded
// from stubs/seed.json; every reply is computed from the request and that state.
// Run: node stubs/server.js (PORT env, default 8765; listens on 127.0.0.1).
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const users = []; // registered members: {id, app_id, email, password, token, profile, answer, answers, couponBirthday, onetime}
let nextId = 1;

const PROFILE_KEYS = ['last_name', 'first_name', 'last_name_kana', 'first_name_kana', 'gender', 'birthday', 'zip_code',
  'prefecture_code', 'address_city', 'address_street', 'address_building', 'tel'];

const newToken = () => crypto.randomBytes(16).toString('hex');
const msg = (message) => ({ message });
const bearer = (req) => (req.headers.authorization || '').replace(/^Bearer /, '');
// Dates are kept as "yyyy/M/d", whether they arrive as "1990/01/05" or "1990/1/5".
const day = (s) => (s ? String(s).split('/').map((n) => parseInt(n, 10)).join('/') : '');

function setProfile(profile, values) {
  for (const key of PROFILE_KEYS) {
    if (!(key in values)) continue;
    const v = values[key];
    if (key === 'gender') profile[key] = parseInt(v, 10) || 0;
    else if (key === 'prefecture_code') profile[key] = Number.isInteger(parseInt(v, 10)) ? parseInt(v, 10) : -1;
    else if (key === 'birthday') profile[key] = day(v);
    else profile[key] = v == null ? '' : String(v);
  }
  return profile;
}

// A solid-colour PNG for a seeded image name ("#rrggbb").
function chunk(type, data) {
  const len = Buffer.alloc(4);
  len.writeUInt32BE(data.length);
  const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(zlib.crc32(body));
  return Buffer.concat([len, body, crc]);
}

function png(hex, w = 64, h = 40) {
  const rgb = [1, 3, 5].map((i) => parseInt(hex.slice(i, i + 2), 16));
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0);
  ihdr.writeUInt32BE(h, 4);
  ihdr.set([8, 2, 0, 0, 0], 8); // 8-bit RGB
  const row = Buffer.from([0, ...Array(w).fill(rgb).flat()]);
  const raw = Buffer.concat(Array(h).fill(row));
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

const image = (name) => (seed.images[name] ? [200, png(seed.images[name]), 'image/png'] : [404, msg(`No image named ${name}.`)]);

// The member with this id in this app whose token the request carries, or a 403 reply.
function withMember(handler) {
  return (c) => {
    const u = users.find((x) => x.id === c.params[0] && x.app_id === c.query.get('app_id') && x.token === bearer(c.req));
    return u ? handler(c, u) : [403, msg('The access token is not valid for this member.')];
  };
}

// The partner member whose token the request carries, under that subdomain, or a 401 reply.
function withPartner(handler) {
  return (c) => {
    const m = seed.oricoMembers.find((x) => x.subdomain === c.params[0] && x.token === bearer(c.req));
    return m ? handler(c, m) : [401, {}];
  };
}

const routes = [
  ['POST', /^\/api\/users$/, ({ body: b }) => {
    if (!b.app_id || !b.email || !b.password) return [400, msg('app_id, email and password are required.')];
    if (users.some((u) => u.app_id === b.app_id && u.email === b.email)) {
      return [409, msg('This email address is already registered.')];
    }
    const profile = setProfile(Object.fromEntries(PROFILE_KEYS.map((k) => [k, ''])), { gender: b.gender,
      birthday: b.birthday, zip_code: b.zip_code, prefecture_code: -1 });
    const u = { id: String(nextId++), app_id: b.app_id, email: b.email, password: b.password, token: newToken(),
      profile, answer: {}, answers: [], couponBirthday: '', onetime: null };
    users.push(u);
    return [200, { user_id: u.id, access_token: u.token }];
  }],
  ['GET', /^\/api\/users\/([^/]+)\/profile$/, withMember((c, u) => [200, { profile: u.profile }])],
  ['PUT', /^\/api\/users\/([^/]+)\/profile$/, withMember(({ body: b }, u) => {
    if (typeof b.profile !== 'object' || b.profile === null) return [400, msg('The body needs a profile object.')];
    return [200, { profile: setProfile(u.profile, b.profile) }];
  })],
  ['POST', /^\/api\/users\/([^/]+)\/password$/, withMember(({ body: b }, u) => {
    if (b.old_password !== u.password) return [400, msg('The current password is wrong.')];
    if (!b.new_password) return [400, msg('The new password is missing.')];
    u.password = b.new_password;
    return [200, {}];
  })],
  ['POST', /^\/api\/password\/reset$/, ({ body: b }) => {
    const u = users.find((x) => x.app_id === b.app_id && x.email === b.email && (b.zip_code || b.birthday)
      && (!b.zip_code || x.profile.zip_code === b.zip_code) && (!b.birthday || x.profile.birthday === day(b.birthday)));
    if (!u) return [400, msg('No member matches that email and zip code / birthday.')];
    u.onetime = newToken();
    return [200, { onetime_token: u.onetime }];
  }],
  ['POST', /^\/api\/password\/reset\/confirm$/, ({ body: b }) => {
    const u = users.find((x) => x.app_id === b.app_id && x.id === String(b.user_id));
    if (!u || !u.onetime || u.onetime !== b.onetime_token) return [400, msg('The one-time token is not valid.')];
    if (!b.new_password) return [400, msg('The new password is missing.')];
    u.password = b.new_password;
    u.onetime = null;
    return [200, {}];
  }],
  ['GET', /^\/api\/users\/([^/]+)\/answers$/, withMember((c, u) => [200, { answer: u.answer, answers: u.answers }])],
  ['PUT', /^\/api\/users\/([^/]+)\/answers$/, withMember(({ body: b }, u) => {
    u.answer = b.answer || {};
    u.answers = b.answers || [];
    return [200, { answer: u.answer, answers: u.answers }];
  })],
  ['GET', /^\/api\/birthday_coupon$/, ({ query: q }) => {
    const coupon = seed.birthdayCoupons[q.get('app_id')];
    if (!coupon) return [404, msg('This app has no birthday coupon.')];
    const u = users.find((x) => x.app_id === q.get('app_id') && x.id === q.get('user_id'));
    const birthday = u ? u.couponBirthday : '';
    return [200, { explain: coupon.explain, terms_of_use: coupon.terms_of_use, registered: birthday !== '', birthday }];
  }],
  ['POST', /^\/api\/users\/([^/]+)\/birthday$/, withMember(({ body: b }, u) => {
    if (u.couponBirthday) return [409, msg('A birthday is already registered for this member.')];
    if (!b.birthday) return [400, msg('The birthday is missing.')];
    u.couponBirthday = day(b.birthday);
    return [200, { birthday: u.couponBirthday }];
  })],
  ['GET', /^\/api\/images$/, ({ query: q }) => {
    const cd = q.get('image_cd');
    if (!seed.images[cd]) return [404, msg(`No image with code ${cd}.`)];
    return [200, `<image><image_cd>${cd}</image_cd><path>/images/${cd}.png</path></image>`, 'application/xml'];
  }],
  ['GET', /^\/images\/([^/]+)\.png$/, (c) => image(c.params[0])],
  ['GET', /^\/orico\/services\/([^/]+)$/, (c) => {
    const s = seed.oricoServices[c.params[0]];
    if (!s) return [404, msg(`No service under ${c.params[0]}.`)];
    const logo = s.logo ? `http://${c.req.headers.host}/orico/images/${s.logo}.png` : null;
    return [200, { data: { cardTemplate: s.cardTemplate, logo, cardCustomStyle: s.cardCustomStyle } }];
  }],
  ['GET', /^\/orico\/images\/([^/]+?)(?:\.png)?$/, (c) => image(c.params[0])],
  ['GET', /^\/orico\/([^/]+)\/members\/me$/, withPartner((c, m) => [200, m.member])],
  ['GET', /^\/orico\/([^/]+)\/cards$/, withPartner((c, m) => [200, { data: m.cards }])],
];

function readBody(req) {
  return new Promise((resolve) => {
    const parts = [];
    req.on('data', (p) => parts.push(p));
    req.on('end', () => {
      const text = Buffer.concat(parts).toString('utf8');
      try {
        resolve(text ? JSON.parse(text) : {});
      } catch (e) {
        resolve(null);
      }
    });
  });
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  res.on('finish', () => console.log(`${new Date().toISOString()} ${req.method} ${req.url} -> ${res.statusCode}`));
  let reply = [404, msg(`No route for ${req.method} ${url.pathname}.`)];
  for (const [method, pattern, handler] of routes) {
    const m = url.pathname.match(pattern);
    if (!m || method !== req.method) continue;
    const body = await readBody(req);
    reply = body === null || Array.isArray(body) || typeof body !== 'object'
      ? [400, msg('The body is not a JSON object.')]
      : handler({ req, query: url.searchParams, params: m.slice(1).map(decodeURIComponent), body });
    break;
  }
  const [status, payload, type = 'application/json'] = reply;
  res.writeHead(status, { 'Content-Type': type });
  res.end(Buffer.isBuffer(payload) || typeof payload === 'string' ? payload : JSON.stringify(payload));
});

const port = parseInt(process.env.PORT || '8765', 10);
server.listen(port, '127.0.0.1', () => console.log(`stub server listening on http://127.0.0.1:${port}`));
