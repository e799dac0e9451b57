// Stand-in for the broker API (https://broker.example cannot be had here). It keeps its state in
// memory and answers at the paths, methods and fields that data/AstraApi and the update check use.
// Run: node stubs/broker/server.js [port]   (CLOSED=WTI,BRENT marks symbols closed at start)
'use strict';
const http = require('http');
const crypto = require('crypto');

const PORT = Number(process.argv[2] || process.env.PORT || 8787);
const CLOSED = new Set((process.env.CLOSED || '').split(',').filter(Boolean));
const START = {
  XAUUSD: 2350, EURUSD: 1.085, GBPUSD: 1.27, USDJPY: 151.2, USDCHF: 0.905, USDCAD: 1.365,
  AUDUSD: 0.66, NZDUSD: 0.605, EURGBP: 0.855, EURJPY: 164.1, GBPJPY: 192.0, XAGUSD: 28.5,
  XAUEUR: 2165, BTCUSD: 67000, ETHUSD: 3400, WTI: 78.5, BRENT: 82.7,
};
const CONTRACT = { XAUUSD: 100, XAUEUR: 100, XAGUSD: 5000, BTCUSD: 1, ETHUSD: 1, WTI: 1000, BRENT: 1000 };
const TIMEFRAMES = { M1: 60, M5: 300, M15: 900, H1: 3600, H4: 14400, D1: 86400 };
const now = () => Date.now();
const id = (prefix) => `${prefix}-${crypto.randomUUID().slice(0, 8)}`;
const iso = (ms) => new Date(ms).toISOString();
const round = (v, d = 5) => Number(v.toFixed(d));

// ---- state ----
const user = {
  id: 'u-1', email: 'trader@aldadex.local', password: 'Trader#2026', firstName: 'Sami', lastName: 'Haddad',
  role: 'USER', country: 'LB', phone: '', address: '',
};
const sessions = new Map(); // sid -> expiry
const refreshTokens = new Set();
const accounts = [
  { id: 'acc-1', type: 'LIVE', currency: 'USD', balance: 5000, creditBalance: 0, tradingLogin: '700101', status: 'ACTIVE', leverage: 100, positions: [], history: [] },
  { id: 'acc-2', type: 'DEMO', currency: 'USD', balance: 10000, creditBalance: 0, tradingLogin: '900202', status: 'ACTIVE', leverage: 200, positions: [], history: [] },
];
const autoTrading = new Map(accounts.map((a) => [a.id, { enabled: false, consentVersion: '2026-01', latest: null }]));
const market = new Map(Object.entries(START).map(([s, p]) => [s, { mid: p, at: now(), status: CLOSED.has(s) ? 'CLOSED' : 'OPEN' }]));
const deposits = [];
const withdrawals = [];
const chat = { id: 'conv-1', messages: [{ id: 'm-0', senderType: 'AGENT', message: 'مرحبًا، كيف يمكننا مساعدتك؟', createdAt: iso(now()) }] };
const deviceTokens = new Map();
const methods = [
  { id: 'pm-usdt', name: 'USDT (TRC20)', code: 'USDT_TRC20', direction: ['DEPOSIT', 'WITHDRAWAL'], asset: 'USDT', network: 'TRC20', walletAddress: 'TQ7kLocalStandInWalletAddr01', supportedCurrencies: ['USD'], minAmount: 10, maxAmount: 10000, feeType: 'PERCENTAGE', fixedFee: 0, percentageFee: 1, instructions: 'Send USDT on TRC20 to the address, then add the transaction hash.', confirmationText: 'Deposits are credited after review.' },
  { id: 'pm-bank', name: 'Bank transfer', code: 'BANK', direction: ['WITHDRAWAL'], supportedCurrencies: ['USD'], minAmount: 50, maxAmount: 5000, feeType: 'FIXED', fixedFee: 5, percentageFee: 0, instructions: 'Give your IBAN as the destination.' },
];

// ---- market ----
function price(symbol) {
  const m = market.get(symbol);
  if (!m) return null;
  const t = now();
  if (m.status === 'OPEN' && t - m.at >= 1000) {
    m.mid *= 1 + (Math.random() - 0.5) * 0.0006;
    m.at = t;
  }
  const spread = m.mid * 0.0001;
  return { bid: round(m.mid - spread / 2), ask: round(m.mid + spread / 2), at: m.at, status: m.status };
}
function quote(symbol) {
  const p = price(symbol);
  if (!p) return { symbol, bid: 0, ask: 0, timestamp: 0, status: 'DATA_UNAVAILABLE', marketStatus: 'DATA_UNAVAILABLE', freshness: 'UNAVAILABLE' };
  const change = p.bid - START[symbol];
  return { symbol, bid: p.bid, ask: p.ask, change: round(change), changePct: round((change / START[symbol]) * 100, 3), timestamp: p.at, source: 'standin', freshness: 'LIVE', status: 'OK', marketStatus: p.status };
}
function noise(seed) {
  const h = crypto.createHash('md5').update(seed).digest();
  return h.readUInt32LE(0) / 0xffffffff - 0.5;
}
function history(symbol, timeframe, limit) {
  const seconds = TIMEFRAMES[timeframe] || 900;
  const last = Math.floor(now() / 1000 / seconds) * seconds;
  const candles = [];
  let close = price(symbol).bid;
  for (let i = 0; i < limit; i++) {
    const time = last - i * seconds;
    const open = close * (1 + noise(`${symbol}${timeframe}${time}o`) * 0.004);
    const high = Math.max(open, close) * (1 + Math.abs(noise(`${time}h`)) * 0.002);
    const low = Math.min(open, close) * (1 - Math.abs(noise(`${time}l`)) * 0.002);
    candles.push({ time, open: round(open), high: round(high), low: round(low), close: round(close) });
    close = open;
  }
  return candles.reverse();
}

// ---- accounts ----
function pnl(p, closePrice) {
  return round((closePrice - p.entryPrice) * (p.side === 'BUY' ? 1 : -1) * p.lots * (CONTRACT[p.symbol] || 100000), 2);
}
function view(a) {
  const positions = a.positions.map((p) => {
    const q = price(p.symbol);
    const current = p.side === 'BUY' ? q.bid : q.ask;
    return { ...p, currentPrice: current, floatingPnl: pnl(p, current) };
  });
  const equity = round(a.balance + positions.reduce((s, p) => s + p.floatingPnl, 0), 2);
  return { ...a, equity, withdrawableCash: Math.max(0, Math.min(a.balance, equity)), positions };
}
function closePosition(a, p, reason) {
  const q = price(p.symbol);
  const closePrice = p.side === 'BUY' ? q.bid : q.ask;
  const realizedPnl = pnl(p, closePrice);
  a.balance = round(a.balance + realizedPnl, 2);
  a.positions = a.positions.filter((x) => x !== p);
  a.history.unshift({ ...p, closePrice, closedAt: iso(now()), closeReason: reason, realizedPnl });
  return realizedPnl;
}
function trade(a, body) {
  const tradable = (symbol) => market.get(symbol) && market.get(symbol).status === 'OPEN';
  switch (body.action) {
    case 'OPEN': {
      const o = body.order || {};
      if (!market.get(o.symbol)) return [400, { code: 'MARKET_DATA_UNAVAILABLE' }];
      if (!tradable(o.symbol)) return [409, { code: 'MARKET_CLOSED' }];
      if (!(o.lots > 0) || o.lots > 100) return [400, { code: 'INVALID_VOLUME', message: 'Lots must be between 0.01 and 100.' }];
      const q = price(o.symbol);
      const position = { id: id('pos'), ticketId: String(100000 + Math.floor(Math.random() * 900000)), symbol: o.symbol, side: o.side, lots: o.lots, entryPrice: o.side === 'BUY' ? q.ask : q.bid, stopLoss: o.stopLoss ?? null, takeProfit: o.takeProfit ?? null, openedAt: iso(now()), margin: round((o.lots * (CONTRACT[o.symbol] || 100000) * q.ask) / a.leverage, 2) };
      a.positions.push(position);
      return [200, { status: 'OPENED', position, account: view(a) }];
    }
    case 'CLOSE': {
      const p = a.positions.find((x) => x.id === body.positionId);
      if (!p) return [404, { code: 'POSITION_NOT_FOUND', message: 'The position is already closed.' }];
      if (!tradable(p.symbol)) return [409, { code: 'MARKET_CLOSED' }];
      return [200, { status: 'CLOSED', realizedPnl: closePosition(a, p, 'MANUAL'), account: view(a) }];
    }
    case 'CLOSE_FILTER': {
      const result = { requested: a.positions.length, closed: 0, marketClosed: 0, stale: 0, dataUnavailable: 0, failed: 0, alreadyClosed: 0 };
      for (const p of [...a.positions]) {
        if (tradable(p.symbol)) { closePosition(a, p, 'CLOSE_ALL'); result.closed++; } else result.marketClosed++;
      }
      const status = result.closed === result.requested ? 'CLOSED' : result.closed ? 'PARTIAL' : 'NONE_CLOSED';
      return [200, { ...result, status, message: `Closed ${result.closed} of ${result.requested} positions.` }];
    }
    case 'MODIFY_POSITION': {
      const p = a.positions.find((x) => x.id === body.id);
      if (!p) return [404, { code: 'POSITION_NOT_FOUND', message: 'The position is already closed.' }];
      if (!tradable(p.symbol)) return [409, { code: 'MARKET_CLOSED' }];
      p.stopLoss = body.stopLoss ?? null;
      p.takeProfit = body.takeProfit ?? null;
      return [200, { status: 'MODIFIED', position: p }];
    }
    default:
      return [400, { code: 'INVALID_ACTION', message: `Unknown action ${body.action}` }];
  }
}
function syncMarket(a, symbol) {
  // Stop loss and take profit are applied on market ticks.
  for (const p of a.positions.filter((x) => x.symbol === symbol)) {
    const q = price(symbol);
    const current = p.side === 'BUY' ? q.bid : q.ask;
    const up = p.side === 'BUY' ? 1 : -1;
    if (p.stopLoss != null && (current - p.stopLoss) * up <= 0) closePosition(a, p, 'STOP_LOSS');
    else if (p.takeProfit != null && (current - p.takeProfit) * up >= 0) closePosition(a, p, 'TAKE_PROFIT');
  }
  return view(a);
}

// ---- signals ----
const DAY = 86400000;
const signals = [['WIN', 420], ['SL_HIT', -250], ['TP3_HIT', 900], ['LOSS', -180], ['WIN', 310], ['EXPIRED', null], ['TP3_HIT', 760], ['SL_HIT', -240]]
  .map(([status, points], i) => {
    const entry = START.XAUUSD - 40 + i * 9;
    const dir = i % 2 ? 'SELL' : 'BUY';
    const s = dir === 'BUY' ? 1 : -1;
    return { id: `sig-${i + 1}`, symbol: 'XAUUSD', direction: dir, entryPrice: entry, stopLoss: entry - 2.5 * s, takeProfit1: entry + 3 * s, takeProfit2: entry + 6 * s, takeProfit3: entry + 9 * s, status, generatedAt: iso(now() - (i * 3 + 1) * DAY), expiresAt: iso(now() - (i * 3 + 1) * DAY + 4 * 3600000), timeframe: 'M15', confidence: 0.7, reason: 'Trend continuation after a pullback.', resultPoints: points, resultAt: points == null ? undefined : iso(now() - (i * 3 + 1) * DAY + 3600000) };
  });
let issued = 0;
function newSignal() {
  const dir = issued++ % 2 ? 'SELL' : 'BUY';
  const s = dir === 'BUY' ? 1 : -1;
  const q = price('XAUUSD');
  const entry = dir === 'BUY' ? q.ask : q.bid;
  return { id: `sig-live-${issued}`, symbol: 'XAUUSD', direction: dir, entryPrice: entry, stopLoss: round(entry - 2.5 * s, 2), takeProfit1: round(entry + 3 * s, 2), takeProfit2: round(entry + 6 * s, 2), takeProfit3: round(entry + 9 * s, 2), status: 'ACTIVE', generatedAt: iso(now()), expiresAt: iso(now() + 4 * 3600000), timeframe: 'M15', confidence: 0.74, reason: 'Breakout above the session high.' };
}
let active = newSignal();
// Every 60 s the active signal ends, moving into the history with its result, and a new one starts.
setInterval(() => {
  const p = price(active.symbol);
  const points = Math.round(((active.direction === 'BUY' ? p.bid : p.ask) - active.entryPrice) * (active.direction === 'BUY' ? 1 : -1) * 100);
  signals.unshift({ ...active, status: points >= 0 ? 'WIN' : 'LOSS', resultPoints: points, resultAt: iso(now()) });
  active = newSignal();
  console.log(`signal ${active.id} ${active.direction} ${active.entryPrice} is active`);
}, 60000);

// ---- HTTP ----
function cookies(req) {
  return Object.fromEntries((req.headers.cookie || '').split(';').map((c) => c.trim().split('=')).filter((c) => c[0]));
}
function session(req) {
  const expiry = sessions.get(cookies(req).sid);
  return expiry && expiry > now();
}
function newSession() {
  const sid = crypto.randomUUID();
  const rid = crypto.randomUUID();
  sessions.set(sid, now() + 30 * 60000);
  refreshTokens.add(rid);
  return [`sid=${sid}; Path=/; Max-Age=1800; HttpOnly`, `rid=${rid}; Path=/api/auth; Max-Age=2592000; HttpOnly`];
}
const publicUser = () => { const { password, ...rest } = user; return rest; };

function route(method, path, query, body, req) {
  const parts = path.split('/').filter(Boolean).slice(1); // after "api"
  const key = `${method} /${parts.map((p, i) => (i > 0 && i < parts.length - 1 && ['accounts', 'market'].includes(parts[i - 1]) ? ':x' : p)).join('/')}`;
  if (key === 'POST /auth/login') {
    if (body.email !== user.email || body.password !== user.password) return [401, { code: 'AUTH', message: 'Invalid email or password' }];
    return [200, { user: publicUser() }, newSession()];
  }
  if (key === 'POST /auth/session/refresh') {
    const rid = cookies(req).rid;
    if (!refreshTokens.has(rid)) return [401, { code: 'UNAUTHORIZED' }];
    refreshTokens.delete(rid);
    return [200, { ok: true }, newSession()];
  }
  if (key === 'GET /app/version') return [200, { platform: 'ANDROID', versionCode: 2, versionName: '1.1.0', downloadUrl: `http://127.0.0.1:${PORT}/downloads/aldadex-1.1.0.apk` }];
  if (!session(req)) return [401, { code: 'UNAUTHORIZED', message: 'Session expired' }];
  const account = parts[0] === 'accounts' && parts[1] ? accounts.find((a) => a.id === parts[1]) : null;
  if (parts[0] === 'accounts' && parts[1] && !account) return [404, { code: 'ACCOUNT_NOT_FOUND', message: 'Account not found.' }];
  const limits = (m, amount) => !(amount > 0) ? 'Enter a valid amount.' : m.minAmount != null && amount < m.minAmount ? `The minimum amount is ${m.minAmount}.` : m.maxAmount != null && amount > m.maxAmount ? `The maximum amount is ${m.maxAmount}.` : null;
  switch (key) {
    case 'GET /auth/me': return [200, { user: publicUser() }];
    case 'PATCH /auth/me':
      for (const f of ['firstName', 'lastName', 'phone', 'address']) if (typeof body[f] === 'string') user[f] = body[f].trim();
      return [200, publicUser()];
    case 'POST /auth/change-password':
      if (body.currentPassword !== user.password) return [400, { code: 'INVALID_PASSWORD', message: 'Current password is incorrect.' }];
      if (!body.newPassword || body.newPassword.length < 8) return [400, { code: 'WEAK_PASSWORD', message: 'The new password needs at least 8 characters.' }];
      user.password = body.newPassword;
      return [200, { ok: true }];
    case 'POST /auth/logout': sessions.delete(cookies(req).sid); refreshTokens.delete(cookies(req).rid); return [200, { ok: true }, ['sid=; Path=/; Max-Age=0', 'rid=; Path=/api/auth; Max-Age=0']];
    case 'GET /accounts': return [200, { accounts: accounts.map(view) }];
    case 'POST /accounts/:x/sync-market': return [200, { account: syncMarket(account, body.symbol) }];
    case 'POST /accounts/:x/trade': return trade(account, body);
    case 'GET /accounts/:x/auto-trading':
    case 'PATCH /accounts/:x/auto-trading': {
      const s = autoTrading.get(account.id);
      if (method === 'PATCH') { s.enabled = !!body.enabled; s.consentVersion = body.consentVersion || s.consentVersion; s.latest = { status: s.enabled ? 'ENABLED' : 'DISABLED' }; }
      return [200, { accountId: account.id, enabled: s.enabled, consentVersion: s.consentVersion, executionAvailable: account.balance >= 100, blockedReason: account.balance >= 100 ? undefined : 'Balance below 100 USD', latest: s.latest }];
    }
    case 'GET /market/quote': return [200, { quotes: (query.get('symbols') || '').split(',').filter((s) => market.has(s)).map(quote) }];
    case 'GET /market/:x/status': {
      const m = market.get(parts[1]);
      return m ? [200, { symbol: parts[1], status: 'OK', marketStatus: m.status, brokerSymbol: parts[1], message: m.status === 'CLOSED' ? 'Market closed' : undefined }] : [404, { code: 'MARKET_DATA_UNAVAILABLE' }];
    }
    case 'GET /market/:x/history':
      if (!market.has(parts[1])) return [404, { code: 'MARKET_DATA_UNAVAILABLE' }];
      return [200, { symbol: parts[1], candles: history(parts[1], query.get('timeframe'), Math.min(Number(query.get('limit')) || 300, 2000)) }];
    case 'GET /signals/active': return [200, { signal: active }];
    case 'GET /signals/history': {
      const from = query.get('from'), to = query.get('to');
      const list = signals.filter((s) => (!from || s.generatedAt.slice(0, 10) >= from) && (!to || s.generatedAt.slice(0, 10) <= to)).slice(0, Number(query.get('limit')) || 100);
      const byStatus = {};
      for (const s of signals) byStatus[s.status] = (byStatus[s.status] || 0) + 1;
      return [200, { signals: list, stats: { total: signals.length, byStatus } }];
    }
    case 'GET /payment-methods':
      return [200, { paymentMethods: methods.filter((m) => m.direction.includes(query.get('direction')) && m.supportedCurrencies.includes(query.get('currency'))).map(({ direction, ...m }) => m) }];
    case 'GET /deposits': return [200, { deposits }];
    case 'GET /withdrawals': return [200, { withdrawals }];
    case 'POST /deposits':
    case 'POST /withdrawals': {
      const deposit = key === 'POST /deposits';
      const m = methods.find((x) => x.id === body.paymentMethodId && x.direction.includes(deposit ? 'DEPOSIT' : 'WITHDRAWAL'));
      const target = accounts.find((a) => a.id === body.accountId);
      if (!m || !target) return [400, { code: 'INVALID_REQUEST', message: 'Choose an account and a payment method.' }];
      const problem = limits(m, body.amount) || (!deposit && body.amount > view(target).withdrawableCash ? 'The amount exceeds the withdrawable cash.' : null) || (!deposit && !body.destination ? 'Enter a destination.' : null);
      if (problem) return [400, { code: 'INVALID_AMOUNT', message: problem }];
      const record = { id: id(deposit ? 'dep' : 'wd'), accountId: target.id, amount: body.amount, status: 'PENDING', paymentMethodNameSnapshot: m.name, paymentMethodAssetSnapshot: m.asset, paymentMethodNetworkSnapshot: m.network, transactionHash: body.transactionHash || undefined, destination: body.destination, createdAt: iso(now()) };
      (deposit ? deposits : withdrawals).unshift(record);
      return [201, { [deposit ? 'deposit' : 'withdrawal']: record }];
    }
    case 'GET /chat': return [200, { conversation: { id: chat.id }, messages: chat.messages }];
    case 'POST /chat': {
      const text = String(body.message || '').trim();
      if (!text || text.length > 2000) return [400, { code: 'INVALID_MESSAGE', message: 'The message must have 1 to 2000 characters.' }];
      chat.messages.push({ id: id('msg'), senderType: 'USER', message: text, createdAt: iso(now()) });
      return [200, { conversation: { id: chat.id }, messages: chat.messages }];
    }
    case 'POST /notifications/device-token': deviceTokens.set(body.token, { platform: body.platform, appVersion: body.appVersion }); return [200, { registered: true }];
    case 'DELETE /notifications/device-token': return [200, { revoked: deviceTokens.delete(body.token) }];
    default: return [404, { code: 'NOT_FOUND', message: `No route ${method} ${path}` }];
  }
}

http.createServer((req, res) => {
  let raw = '';
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, `http://127.0.0.1:${PORT}`);
    let body = {};
    try { body = raw ? JSON.parse(raw) : {}; } catch { body = {}; }
    const [status, json, setCookies] = url.pathname.startsWith('/api/')
      ? route(req.method, url.pathname, url.searchParams, body, req)
      : [404, { code: 'NOT_FOUND' }];
    const headers = { 'Content-Type': 'application/json' };
    if (setCookies) headers['Set-Cookie'] = setCookies;
    res.writeHead(status, headers);
    res.end(JSON.stringify(json));
    if (!url.pathname.startsWith('/api/market/quote') && !url.pathname.endsWith('/status')) {
      console.log(`${req.method} ${url.pathname}${url.search} -> ${status} ${raw && req.method !== 'GET' ? raw.slice(0, 200) : ''}`);
    }
  });
}).listen(PORT, '127.0.0.1', () => console.log(`stand-in broker on http://127.0.0.1:${PORT} (user ${user.email} / ${user.password})`));
