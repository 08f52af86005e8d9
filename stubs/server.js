/*
 * RunTick stand-in server: stand-in for the app's API, HTTP time and NTP services, for local runs
 * and tests. One Node.js process (standard library only) serves
 *   - the app API (contract: shared/API.md) over plain HTTP on 127.0.0.1:$PORT (default 8787),
 *   - the HTTP time service GET /api/ct.do over HTTPS on 127.0.0.1:$TIME_PORT (default 8443),
 *     with the certificate that start.sh makes in stubs/.run/ (key.pem, cert.pem),
 *   - an NTP server over UDP on 127.0.0.1:$NTP_PORT (default 123; skipped with a warning if the
 *     port cannot be bound),
 *   - on the API port, the outside hosts' files the app fetches: the avatar images GET /avatar/<name>
 *     and GET /api/avatars/<name> (PNG files from avatars/ in this folder, 404 for any other name)
 *     and the network check's page GET /library/test/success.html (200, a small HTML page).
 * Everything (users, sessions, rooms, races, history, solo starts) lives in memory and is lost on
 * restart. The avatar gallery (avatars.json) and the app version (app-version.json) are read from
 * this folder on every request, so an operator can edit them while the server runs.
 */
'use strict';
const http = require('http');
const https = require('https');
const dgram = require('dgram');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const HOST = '127.0.0.1';
const PORT = Number(process.env.PORT || 8787);
const TIME_PORT = Number(process.env.TIME_PORT || 8443);
const NTP_PORT = Number(process.env.NTP_PORT || 123);
const RUN_DIR = process.env.RUN_DIR || path.join(__dirname, '.run');
const ONLINE_MS = 5000; // a member counts as online for this long after its last poll
const COOKIE = 'rt_session';
const LOG = !!process.env.STUB_LOG; // log every request, not only failures
const now = () => Date.now(); // one clock for the API, the HTTP time service and NTP

// ---------------------------------------------------------------- state (in memory)
const users = new Map(); // id -> {id, loginId, avatar, salt, hash, settings}
const byLogin = new Map(); // loginId -> user
const sessions = new Map(); // token -> user id
const rooms = new Map(); // code -> {code, status, createdAt, _owner, _members: [{userId, deviceRole, lastPoll}], _races: []}
let records = []; // history records; _room holds the room code
const starts = new Map(); // user id -> Map(id -> solo start)
let nextUserId = 1;

class HttpError extends Error {
  constructor(status, code, message) { super(message); this.status = status; this.code = code; }
}
const fail = (status, code, message) => { throw new HttpError(status, code, message); };

const defaultStages = () => [
  { random: false, min: 5, max: 5, enabled: true, reactionEnabled: false },
  { random: false, min: 5, max: 5, enabled: true, reactionEnabled: false },
  { random: true, min: 5, max: 10, enabled: true, reactionEnabled: false },
];
const clone = (v) => JSON.parse(JSON.stringify(v));
const isNum = (v) => typeof v === 'number' && Number.isFinite(v);
const hashPassword = (password, salt) => crypto.createHash('sha256').update(salt + '\0' + password).digest('hex');
const pubUser = (u) => ({ id: u.id, loginId: u.loginId, avatar: u.avatar ?? null });
const readJson = (name) => JSON.parse(fs.readFileSync(path.join(__dirname, name), 'utf8'));
const gallery = () => { const v = readJson('avatars.json'); return Array.isArray(v) ? v : v.avatars || []; };

/** Checks a starter plan: exactly 3 stages, whole seconds 0-10, max >= min when random. Returns the stored copy. */
function validStages(list) {
  const bad = () => fail(400, 'INVALID_SETTINGS', '发令设置须为 3 段，每段为 0～10 的整数秒，随机时最大值不得小于最小值。');
  if (!Array.isArray(list) || list.length !== 3) bad();
  return list.map((s) => {
    if (!s || typeof s !== 'object' || typeof s.random !== 'boolean') bad();
    const whole = (v) => isNum(v) && Number.isInteger(v) && v >= 0 && v <= 10;
    if (!whole(s.min) || !whole(s.max) || (s.random && s.max < s.min)) bad();
    for (const k of ['enabled', 'reactionEnabled']) if (s[k] !== undefined && typeof s[k] !== 'boolean') bad();
    return { random: s.random, min: s.min, max: s.random ? s.max : s.min, enabled: s.enabled ?? true, reactionEnabled: s.reactionEnabled ?? false };
  });
}

// ---------------------------------------------------------------- accounts
function login({ body, res }) {
  const loginId = typeof body.userId === 'string' ? body.userId.trim() : '';
  const password = body.password;
  if (!loginId || typeof password !== 'string' || !password) fail(400, 'INVALID_INPUT', '请输入用户 ID 和密码');
  if (loginId.length > 32) fail(400, 'INVALID_INPUT', '用户 ID 不能超过 32 个字符');
  let user = byLogin.get(loginId);
  if (!user) {
    const salt = crypto.randomBytes(8).toString('hex');
    user = { id: nextUserId++, loginId, avatar: null, salt, hash: hashPassword(password, salt), settings: defaultStages() };
    users.set(user.id, user);
    byLogin.set(loginId, user);
  } else if (hashPassword(password, user.salt) !== user.hash) {
    fail(403, 'WRONG_PASSWORD', '密码错误：该用户 ID 已被注册，请检查密码。');
  }
  const token = crypto.randomBytes(24).toString('hex');
  sessions.set(token, user.id);
  res.setHeader('Set-Cookie', `${COOKIE}=${token}; Path=/; HttpOnly; SameSite=Lax`);
  return { user: pubUser(user) };
}

function logout({ token, res }) {
  if (token) sessions.delete(token);
  res.setHeader('Set-Cookie', `${COOKIE}=; Path=/; HttpOnly; Max-Age=0`);
  return {};
}

function setAvatar({ user, body }) {
  const name = body.avatar;
  if (typeof name !== 'string' || !gallery().some((a) => a.filename === name)) fail(400, 'INVALID_AVATAR', '请选择图库中的头像。');
  user.avatar = name;
  return { user: pubUser(user) };
}

function appVersion({ query }) {
  const info = readJson('app-version.json');
  const platform = query.get('platform') || 'android';
  if ((info.platform || 'android') !== platform) fail(404, 'NO_VERSION', '暂无该平台的版本信息。');
  return info;
}

// ---------------------------------------------------------------- rooms
const isActive = (race) => race.status === 'ready' || race.status === 'running';
const latestRace = (room) => room._races[room._races.length - 1] || null;
const online = (m, t = now()) => t - m.lastPoll < ONLINE_MS;
const pubRoom = (r) => ({ room: { code: r.code, status: r.status, createdAt: r.createdAt } });

function leaveRooms(userId) {
  for (const room of rooms.values()) {
    if (!room._members.some((m) => m.userId === userId)) continue;
    room._members = room._members.filter((m) => m.userId !== userId);
    if (!room._members.length) rooms.delete(room.code);
    else if (room._owner === userId) room._owner = room._members[0].userId;
  }
}

/** The room named in the path, with the caller as a member: 404 unknown code, 403 not a member. */
function memberRoom({ params, user }) {
  const room = rooms.get(params.code);
  if (!room) fail(404, 'ROOM_NOT_FOUND', '房间不存在，请检查房间号。');
  const me = room._members.find((m) => m.userId === user.id);
  if (!me) fail(403, 'NOT_MEMBER', '你不在这个房间中，请重新加入。');
  return { room, me };
}

function createRoom({ user }) {
  leaveRooms(user.id);
  if (rooms.size >= 9000) fail(503, 'NO_CODES', '暂无可用房间号');
  let code;
  do code = String(crypto.randomInt(0, 10000)).padStart(4, '0'); while (rooms.has(code));
  const room = { code, status: 'open', createdAt: now(), _owner: user.id, _members: [{ userId: user.id, deviceRole: 'start', lastPoll: now() }], _races: [] };
  rooms.set(code, room);
  return pubRoom(room);
}

function joinRoom({ params, user }) {
  const room = rooms.get(params.code);
  if (!room) fail(404, 'ROOM_NOT_FOUND', '房间不存在，请检查房间号。');
  if (room._members.some((m) => m.userId === user.id)) return pubRoom(room);
  if (room._members.length >= 2) fail(409, 'ROOM_FULL', '房间已满（已有两台设备）。');
  leaveRooms(user.id);
  const other = room._members[0];
  const deviceRole = other && other.deviceRole === 'start' ? 'finish' : 'start';
  room._members.push({ userId: user.id, deviceRole, lastPoll: now() });
  return pubRoom(room);
}

function pollRoom(ctx) {
  const { room, me } = memberRoom(ctx);
  const t = now();
  me.lastPoll = t;
  const members = room._members.map((m) => {
    const u = users.get(m.userId);
    return { loginId: u.loginId, deviceRole: m.deviceRole, online: online(m, t), role: m.userId === room._owner ? 'owner' : 'member', avatar: u.avatar ?? null };
  });
  const live = room._members.filter((m) => online(m, t));
  const ready = live.length === 2 && live.some((m) => m.deviceRole === 'start') && live.some((m) => m.deviceRole === 'finish');
  const starter = room._members.find((m) => m.deviceRole === 'start');
  return { members, ready, starterSettings: clone(users.get(starter ? starter.userId : me.userId).settings), race: latestRace(room) };
}

function pickRole(ctx) {
  const { room, me } = memberRoom(ctx);
  const role = ctx.body.deviceRole;
  if (role !== 'start' && role !== 'finish') fail(400, 'INVALID_ROLE', '角色只能是起点（start）或终点（finish）。');
  const race = latestRace(room);
  if (race && isActive(race)) fail(409, 'RACE_ACTIVE', '比赛进行中，暂时不能切换角色。');
  me.deviceRole = role;
  for (const m of room._members) if (m !== me) m.deviceRole = role === 'start' ? 'finish' : 'start';
  return {};
}

// ---------------------------------------------------------------- races
function createRace(ctx) {
  const { room } = memberRoom(ctx);
  const playSet = ctx.body.playSet ?? true;
  if (typeof playSet !== 'boolean') fail(400, 'INVALID_INPUT', 'playSet 必须为 true 或 false。');
  const current = latestRace(room);
  if (current && isActive(current)) fail(409, 'RACE_ACTIVE', '本轮比赛尚未结束，请先完成或放弃本轮。');
  const t = now();
  const live = room._members.filter((m) => online(m, t));
  const start = live.find((m) => m.deviceRole === 'start');
  const finish = live.find((m) => m.deviceRole === 'finish');
  if (live.length !== 2 || !start || !finish) fail(409, 'ROOM_NOT_READY', '请等待两台设备在线，并分别担任起点和终点。');
  const starterSettings = clone(users.get(start.userId).settings);
  starterSettings[0].enabled = playSet; // 仅选择本轮是否播放「各就各位」
  const race = {
    id: crypto.randomUUID(), status: 'ready', createdAt: t, startAt: null, finishAt: null, elapsedMs: null, uncertaintyMs: null,
    startUserId: start.userId, finishUserId: finish.userId, starterSettings, savedResult: null, reactionMs: null,
    reactionStatus: null, discarded: false, _events: {},
  };
  room._races.push(race);
  return { race };
}

/** The race named in the path, inside a room the caller is a member of. */
function memberRace(ctx) {
  const { room } = memberRoom(ctx);
  const race = room._races.find((r) => r.id === ctx.params.id);
  if (!race) fail(404, 'RACE_NOT_FOUND', '比赛不存在。');
  return { room, race };
}

function raceEvent(ctx) {
  const { race } = memberRace(ctx);
  const { user, body } = ctx;
  const kind = body.kind;
  if (kind !== 'start' && kind !== 'finish') fail(400, 'INVALID_EVENT', '计时事件类型无效。');
  if (!isNum(body.at) || !isNum(body.uncertaintyMs) || body.uncertaintyMs < 0) fail(400, 'INVALID_EVENT', '计时事件的时间或误差无效。');
  if (user.id !== (kind === 'start' ? race.startUserId : race.finishUserId)) {
    fail(403, 'WRONG_DEVICE', kind === 'start' ? '只有起点设备可以提交起跑时间。' : '只有终点设备可以提交冲线时间。');
  }
  const previous = race._events[kind];
  if (previous) {
    if (previous.at === body.at) return { race }; // a replay of the recorded event
    fail(409, 'EVENT_CONFLICT', '本轮已记录了不同的计时事件。');
  }
  if (!isActive(race)) fail(409, 'RACE_CLOSED', '本轮比赛已结束，无法再提交计时。');
  const other = race._events[kind === 'start' ? 'finish' : 'start'];
  if (other && (kind === 'start' ? other.at < body.at : body.at < other.at)) fail(409, 'EVENT_ORDER', '冲线时间早于起跑时间，无法记录。');
  race._events[kind] = { ...body, receivedAt: now() };
  if (kind === 'start') race.startAt = body.at; else race.finishAt = body.at;
  race.status = 'running';
  const { start, finish } = race._events;
  if (start && finish) {
    race.elapsedMs = finish.at - start.at;
    race.uncertaintyMs = start.uncertaintyMs + finish.uncertaintyMs;
    race.status = 'completed';
  }
  return { race };
}

function raceReaction(ctx) {
  const { race } = memberRace(ctx);
  const { reactionMs, reactionStatus } = ctx.body;
  if (typeof reactionStatus !== 'string' || !reactionStatus || (reactionMs != null && !isNum(reactionMs))) fail(400, 'INVALID_REACTION', '反应时数据无效。');
  if (ctx.user.id !== race.startUserId) fail(403, 'WRONG_DEVICE', '只有起点设备可以提交反应时。');
  race.reactionMs = reactionMs ?? null;
  race.reactionStatus = reactionStatus;
  for (const r of records) if (r.raceId === race.id) Object.assign(r, { reactionMs: race.reactionMs, reactionStatus });
  return {};
}

function raceResult(ctx) {
  const { room, race } = memberRace(ctx);
  const distance = ctx.body.distance;
  if (!Number.isInteger(distance) || distance < 1 || distance > 100000) fail(400, 'INVALID_DISTANCE', '请输入 1–100000 米的整数距离');
  if (race.discarded || race.elapsedMs == null) fail(409, 'RACE_NOT_COMPLETED', '本轮比赛尚未完成，无法保存成绩。');
  records = records.filter((r) => r.raceId !== race.id); // saving again replaces the earlier record
  const athleteId = race.startUserId; // 成绩归入起点运动员名下
  const earlier = records.filter((r) => r.athleteId === athleteId && r.distance === distance).map((r) => r.elapsedMs);
  const best = earlier.length ? Math.min(...earlier) : null;
  const isPb = best === null || race.elapsedMs < best;
  const pbImprovementMs = best !== null && isPb ? best - race.elapsedMs : null;
  const result = {
    raceId: race.id, athleteId, recorderId: ctx.user.id, distance, elapsedMs: race.elapsedMs, performedAt: race.startAt,
    savedAt: now(), isPb, pbImprovementMs, reactionMs: race.reactionMs, reactionStatus: race.reactionStatus, _room: room.code,
  };
  records.push(result);
  race.savedResult = { distance, isPb, pbImprovementMs };
  return { result };
}

function raceNext(ctx) {
  const { race } = memberRace(ctx);
  if (!race.discarded) race.status = 'closed';
  return { race };
}

function raceDiscard(ctx) {
  const { race } = memberRace(ctx);
  Object.assign(race, { discarded: true, status: 'discarded', savedResult: null });
  records = records.filter((r) => r.raceId !== race.id);
  return { race };
}

function clock({ query, receivedAt }) {
  const raw = query.get('clientSentAt');
  const clientSentAt = raw === null || raw.trim() === '' ? NaN : Number(raw);
  if (!Number.isFinite(clientSentAt)) fail(400, 'INVALID_INPUT', '缺少有效的 clientSentAt 参数。');
  const sentAt = now();
  return { clientSentAt, receivedAt, sentAt, processingMs: sentAt - receivedAt };
}

// ---------------------------------------------------------------- history
const SORT_FIELDS = { date: 'performedAt', duration: 'elapsedMs', result: 'elapsedMs' };
const encodeCursor = (offset) => Buffer.from(JSON.stringify({ o: offset })).toString('base64url');
function decodeCursor(text) {
  try {
    const o = JSON.parse(Buffer.from(text, 'base64url').toString('utf8')).o;
    if (Number.isInteger(o) && o >= 0) return o;
  } catch { /* falls through */ }
  return fail(400, 'INVALID_CURSOR', '分页参数无效，请刷新后重试。');
}
function intParam(query, name, fallback, min, max) {
  const raw = query.get(name);
  if (raw === null || raw === '') return fallback;
  const v = Number(raw);
  if (!Number.isInteger(v) || v < min) fail(400, 'INVALID_INPUT', `参数 ${name} 无效。`);
  return Math.min(v, max);
}

function history({ user, query }) {
  const recordedFor = new Set(records.filter((r) => r.recorderId === user.id && r.athleteId !== user.id).map((r) => r.athleteId));
  const others = [...recordedFor].map((id) => users.get(id)).sort((a, b) => a.loginId.localeCompare(b.loginId));
  const athletes = [user, ...others].map(pubUser);
  const athleteId = intParam(query, 'athleteId', user.id, 1, Number.MAX_SAFE_INTEGER);
  if (!athletes.some((a) => a.id === athleteId)) fail(403, 'FORBIDDEN', '无权查看该运动员的成绩。');
  // Own records: all of them. Another athlete's: those the caller recorded.
  const visible = records.filter((r) => r.athleteId === athleteId && (athleteId === user.id || r.recorderId === user.id));
  const distances = [...new Set(visible.map((r) => r.distance))].sort((a, b) => a - b);
  const distance = intParam(query, 'distance', 0, 0, 100000);
  const room = query.get('room');
  const sort = query.get('sort') || 'date';
  const field = Object.hasOwn(SORT_FIELDS, sort) ? SORT_FIELDS[sort] : fail(400, 'INVALID_INPUT', '排序方式无效。');
  const direction = query.get('direction') || (sort === 'date' ? 'desc' : 'asc');
  if (direction !== 'asc' && direction !== 'desc') fail(400, 'INVALID_INPUT', '排序方向无效。');
  const sign = direction === 'asc' ? 1 : -1;
  const list = visible
    .filter((r) => (!distance || r.distance === distance) && (!room || r._room === room))
    .sort((a, b) => sign * (a[field] - b[field]) || b.performedAt - a.performedAt || a.raceId.localeCompare(b.raceId));
  const limit = intParam(query, 'limit', 20, 1, 100);
  const cursor = query.get('cursor');
  const offset = cursor ? decodeCursor(cursor) : 0;
  const hasMore = offset + limit < list.length;
  return { athletes, athleteId, distances, records: list.slice(offset, offset + limit), hasMore, nextCursor: hasMore ? encodeCursor(offset + limit) : null };
}

function deleteRecord({ user, params }) {
  const record = records.find((r) => r.raceId === params.raceId);
  if (!record) fail(404, 'RECORD_NOT_FOUND', '成绩不存在或已删除。');
  if (record.athleteId !== user.id) fail(403, 'FORBIDDEN', '只能删除自己的成绩。');
  records = records.filter((r) => r !== record);
  return {};
}

// ---------------------------------------------------------------- solo starts
function addStart({ user, body }) {
  const { id, reactionMs, reactionStatus } = body;
  if (typeof id !== 'string' || !id || id.length > 128) fail(400, 'INVALID_INPUT', '记录编号无效。');
  if (typeof reactionStatus !== 'string' || !reactionStatus || (reactionMs != null && !isNum(reactionMs))) fail(400, 'INVALID_INPUT', '反应时数据无效。');
  if (!starts.has(user.id)) starts.set(user.id, new Map());
  const mine = starts.get(user.id);
  if (!mine.has(id)) {
    mine.set(id, { id, createdAt: now(), reactionMs: reactionMs ?? null, reactionStatus, _firedAt: body.firedAt ?? null, _settings: body.settings ?? null, _seq: mine.size });
  }
  return {};
}

function listStarts({ user, query }) {
  const offset = intParam(query, 'offset', 0, 0, Number.MAX_SAFE_INTEGER);
  const limit = intParam(query, 'limit', 20, 1, 100);
  const all = [...(starts.get(user.id) || new Map()).values()].sort((a, b) => b.createdAt - a.createdAt || b._seq - a._seq);
  return { records: all.slice(offset, offset + limit), hasMore: offset + limit < all.length };
}

// ---------------------------------------------------------------- avatar images and the network check (not JSON)
const AVATAR_DIR = path.join(__dirname, 'avatars');
const AVATAR_PATH = /^\/(?:avatar|api\/avatars)\/([^/]+)$/; // "/api/avatars" itself is the gallery list

/** Serves an avatar image or the network check's page; false when the request is for the API. */
function serveFile(req, res, url) {
  if (req.method !== 'GET') return false;
  if (url.pathname === '/library/test/success.html') {
    const text = '<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>';
    res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8', 'Cache-Control': 'no-store', 'Content-Length': Buffer.byteLength(text) });
    res.end(text);
    return true;
  }
  const m = url.pathname.match(AVATAR_PATH);
  if (!m) return false;
  let name = '';
  try { name = decodeURIComponent(m[1]); } catch { /* a bad escape: no such file */ }
  // A plain filename only (no separators, no ".."), so nothing outside avatars/ can be read.
  let data = null;
  if (/^[\w -][\w .-]*\.png$/.test(name) && !name.includes('..')) {
    try { data = fs.readFileSync(path.join(AVATAR_DIR, name)); } catch { /* no such file */ }
  }
  if (!data) fail(404, 'NOT_FOUND', '头像图片不存在。');
  res.writeHead(200, { 'Content-Type': 'image/png', 'Cache-Control': 'no-store', 'Content-Length': data.length });
  res.end(data);
  return true;
}

// ---------------------------------------------------------------- routing
const routes = [
  ['POST', '/api/auth/login', login, true],
  ['GET', '/api/auth/me', ({ user }) => ({ user: pubUser(user) })],
  ['POST', '/api/auth/logout', logout, true],
  ['PATCH', '/api/auth/avatar', setAvatar],
  ['GET', '/api/auth/starter-settings', ({ user }) => ({ starterSettings: clone(user.settings) })],
  ['PUT', '/api/auth/starter-settings', ({ user, body }) => ({ starterSettings: clone((user.settings = validStages(body.starterSettings))) })],
  ['GET', '/api/avatars', () => ({ avatars: gallery() }), true],
  ['GET', '/api/app/version', appVersion, true],
  ['GET', '/api/clock', clock, true],
  ['POST', '/api/rooms', createRoom],
  ['POST', '/api/rooms/leave', ({ user }) => (leaveRooms(user.id), {})],
  ['POST', '/api/rooms/:code/join', joinRoom],
  ['POST', '/api/rooms/:code/state', pollRoom],
  ['POST', '/api/rooms/:code/role', pickRole],
  ['POST', '/api/rooms/:code/races', createRace],
  ['POST', '/api/rooms/:code/races/:id/events', raceEvent],
  ['POST', '/api/rooms/:code/races/:id/reaction', raceReaction],
  ['POST', '/api/rooms/:code/races/:id/result', raceResult],
  ['POST', '/api/rooms/:code/races/:id/next', raceNext],
  ['POST', '/api/rooms/:code/races/:id/discard', raceDiscard],
  ['GET', '/api/history', history],
  ['DELETE', '/api/history/:raceId', deleteRecord],
  ['POST', '/api/starts', addStart],
  ['GET', '/api/starts', listStarts],
].map(([method, pattern, handler, isPublic]) => {
  const names = [];
  const regex = new RegExp('^' + pattern.replace(/:(\w+)/g, (_, n) => (names.push(n), '([^/]+)')) + '/?$');
  return { method, regex, names, handler, isPublic: !!isPublic };
});

function send(res, status, payload) {
  // Keys starting with "_" are server-internal and never leave the process.
  const text = JSON.stringify(payload, (k, v) => (k.startsWith('_') ? undefined : v));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Cache-Control': 'no-store', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => { size += c.length; if (size > 65536) reject(new HttpError(413, 'TOO_LARGE', '请求内容过大。')); else chunks.push(c); });
    req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
    req.on('error', reject);
  });
}

function sessionToken(req) {
  for (const part of (req.headers.cookie || '').split(';')) {
    const [name, ...rest] = part.trim().split('=');
    if (name === COOKIE) return rest.join('=');
  }
  return null;
}

async function handle(req, res) {
  const receivedAt = now();
  const url = new URL(req.url, 'http://localhost');
  try {
    if (serveFile(req, res, url)) {
      if (LOG) console.log(`${req.method} ${url.pathname} 200`);
      return;
    }
    let route = null;
    let params = {};
    for (const r of routes) {
      const m = url.pathname.match(r.regex);
      if (!m || r.method !== req.method) continue;
      route = r;
      r.names.forEach((n, i) => (params[n] = decodeURIComponent(m[i + 1])));
      break;
    }
    if (!route) fail(404, 'NOT_FOUND', '接口不存在。');
    const text = await readBody(req);
    let body = {};
    if (text.trim()) {
      try { body = JSON.parse(text); } catch { fail(400, 'INVALID_JSON', '请求格式无效。'); }
      if (!body || typeof body !== 'object' || Array.isArray(body)) fail(400, 'INVALID_JSON', '请求格式无效。');
    }
    const token = sessionToken(req);
    const user = token && sessions.has(token) ? users.get(sessions.get(token)) : null;
    if (!user && !route.isPublic) fail(401, 'UNAUTHORIZED', '请先登录。');
    const data = route.handler({ req, res, url, query: url.searchParams, params, body, token, user, receivedAt });
    send(res, 200, { ok: true, data: data ?? {} });
    if (LOG) console.log(`${req.method} ${url.pathname} 200`);
  } catch (error) {
    const known = error instanceof HttpError;
    if (!known) console.error(error);
    const status = known ? error.status : 500;
    send(res, status, { ok: false, error: { code: known ? error.code : 'INTERNAL', message: known ? error.message : '服务器内部错误。' } });
    if (LOG || status >= 400) console.log(`${req.method} ${url.pathname} ${status}${known ? ' ' + error.code : ''}`);
  }
}

// ---------------------------------------------------------------- HTTP time service (HTTPS)
function startTimeService() {
  const keyFile = path.join(RUN_DIR, 'key.pem');
  const certFile = path.join(RUN_DIR, 'cert.pem');
  if (!fs.existsSync(keyFile) || !fs.existsSync(certFile)) {
    console.warn(`[stub] no TLS key/certificate in ${RUN_DIR} (run start.sh); HTTPS time service not started`);
    return;
  }
  const server = https.createServer({ key: fs.readFileSync(keyFile), cert: fs.readFileSync(certFile) }, (req, res) => {
    const pathname = new URL(req.url, 'https://localhost').pathname;
    const found = req.method === 'GET' && pathname === '/api/ct.do';
    const text = JSON.stringify(found ? { api: 'time', code: '1', currentTime: now() } : { api: 'time', code: '0' });
    res.writeHead(found ? 200 : 404, { 'Content-Type': 'application/json; charset=utf-8', 'Cache-Control': 'no-store', 'Content-Length': Buffer.byteLength(text) });
    res.end(text);
  });
  server.on('error', (e) => console.warn(`[stub] HTTPS time service off: ${e.message}`));
  server.listen(TIME_PORT, HOST, () => console.log(`[stub] HTTP time service on https://${HOST}:${TIME_PORT}/api/ct.do`));
}

// ---------------------------------------------------------------- NTP (UDP)
const NTP_EPOCH_OFFSET = 2208988800; // seconds from 1900-01-01 to 1970-01-01
function writeNtpTime(buf, offset, ms) {
  const seconds = Math.floor(ms / 1000);
  buf.writeUInt32BE((seconds + NTP_EPOCH_OFFSET) % 2 ** 32, offset);
  buf.writeUInt32BE(Math.floor((ms / 1000 - seconds) * 2 ** 32), offset + 4);
}

function startNtp() {
  const referenceAt = now() - 16000; // "last synchronised" a little before start
  const socket = dgram.createSocket('udp4');
  socket.on('message', (msg, rinfo) => {
    const receivedAt = now();
    if (msg.length < 48) return;
    const version = (msg[0] >> 3) & 7;
    if ((msg[0] & 7) !== 3 || version < 3 || version > 4) return; // only NTPv3/v4 client requests
    const reply = Buffer.alloc(48);
    reply[0] = (0 << 6) | (version << 3) | 4; // leap 0, same version, server mode
    reply[1] = 2; // stratum
    reply[2] = Math.min(Math.max(msg[2], 4), 17); // poll
    reply[3] = 0xec; // precision 2^-20 s
    reply.writeUInt32BE(0x00000021, 4); // root delay ~0.5 ms (16.16 seconds)
    reply.writeUInt32BE(0x00000042, 8); // root dispersion ~1 ms
    reply.writeUInt32BE(0x7f000001, 12); // reference id: 127.0.0.1
    writeNtpTime(reply, 16, referenceAt);
    msg.copy(reply, 24, 40, 48); // originate = the request's transmit timestamp
    writeNtpTime(reply, 32, receivedAt);
    writeNtpTime(reply, 40, receivedAt); // answered within the millisecond it arrived
    socket.send(reply, rinfo.port, rinfo.address);
  });
  socket.on('error', (e) => {
    console.warn(`[stub] NTP on udp ${HOST}:${NTP_PORT} not available (${e.message}); carrying on without NTP`);
    socket.close();
  });
  socket.bind(NTP_PORT, HOST, () => console.log(`[stub] NTP on udp ${HOST}:${NTP_PORT}`));
}

// ---------------------------------------------------------------- start
const api = http.createServer((req, res) => { handle(req, res); });
api.on('error', (e) => { console.error(`[stub] API server failed: ${e.message}`); process.exit(1); });
api.listen(PORT, HOST, () => console.log(`[stub] app API on http://${HOST}:${PORT}/`));
startTimeService();
startNtp();
for (const signal of ['SIGINT', 'SIGTERM']) process.on(signal, () => process.exit(0));
