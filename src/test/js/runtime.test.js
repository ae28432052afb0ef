// The TordaBex runtime in the stand-in player page, loaded as TordaBexPlugin's bootstrap loads it.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const root = path.join(__dirname, '..', '..', '..');
const asset = (file) => fs.readFileSync(path.join(root, 'src/main/assets/public', file), 'utf8');
const wait = (ms) => new Promise((resolve) => setTimeout(resolve, ms));

function player(t) {
  const dom = new JSDOM(fs.readFileSync(path.join(root, 'stubs/player.html'), 'utf8'),
    { url: 'https://open.spotify.com/', runScripts: 'dangerously' });
  const w = dom.window;
  t.after(() => w.close());
  const calls = [];
  w.TordaBexBridge = {
    updatePlayback: (...args) => calls.push(['updatePlayback', ...args]),
    playbackStopped: () => calls.push(['playbackStopped']),
    updateLibrary: (json) => calls.push(['updateLibrary', json]),
  };
  const manifest = JSON.parse(asset('themes/manifest.json'));
  const themes = {};
  for (const theme of manifest.themes) themes[theme.name] = asset('themes/' + theme.file);
  w.eval(asset('js/tordabex.js'));
  w.TordaBex.init({ default: manifest.default, themes });
  w.eval(asset('js/adblock.js'));
  const click = (id) => w.document.querySelector(`[data-testid="${id}"]`).click();
  return { w, calls, click, text: (id) => w.document.querySelector(`[data-testid="${id}"]`).textContent };
}

test('themes: default at init, apply, next wraps, clear, inject replaces, choice kept; ad slots hidden', (t) => {
  const { w } = player(t);
  const theme = () => w.document.getElementById('tordabex-theme');
  assert.strictEqual(theme().textContent, asset('themes/default.css'));
  w.TordaBex.applyTheme('midnight');
  assert.strictEqual(theme().textContent, asset('themes/midnight.css'));
  w.TordaBex.applyTheme('unknown');
  assert.strictEqual(theme().textContent, asset('themes/midnight.css'));
  w.TordaBex.nextTheme();
  assert.strictEqual(theme().textContent, asset('themes/default.css'));
  w.TordaBex.nextTheme();
  assert.strictEqual(w.localStorage.getItem('tordabex-theme'), 'midnight');
  w.TordaBex.clearTheme();
  assert.strictEqual(theme(), null);
  w.TordaBex.injectCSS('x', 'a { color: red }');
  w.TordaBex.injectCSS('x', 'a { color: blue }');
  assert.deepStrictEqual([...w.document.querySelectorAll('#tordabex-css-x')].map((s) => s.textContent), ['a { color: blue }']);
  const slot = w.document.querySelector('[data-testid="ad-slot-container"]');
  assert.strictEqual(w.getComputedStyle(slot).display, 'none');
});

test('playUri opens the item page and plays it; the playback is reported, then its stop', async (t) => {
  const { w, calls, click } = player(t);
  w.TordaBex.playUri('spotify:album:blue');
  assert.strictEqual(w.location.pathname, '/album/blue');
  await wait(1300);
  const report = calls.find((c) => c[0] === 'updatePlayback');
  assert.deepStrictEqual(report.slice(0, 5), ['updatePlayback', 'Morning', 'Blue Hours', 'https://open.spotify.com/art/blue.png', true]);
  assert.strictEqual(report[6], 150000);
  click('control-button-skip-forward');
  await wait(1000);
  assert.deepStrictEqual(calls.at(-1), ['playbackStopped']);
});

test('seekTo moves the page to that position', (t) => {
  const { w, text } = player(t);
  w.TordaBex.playUri('spotify:playlist:road');
  w.document.querySelector('[data-testid="play-button"]').click();
  w.TordaBex.seekTo(65000);
  assert.strictEqual(text('playback-position'), '1:05');
});

test('scrapeLibraryForAA sends the library rows', (t) => {
  const { w, calls } = player(t);
  w.TordaBex.scrapeLibraryForAA();
  assert.deepStrictEqual(JSON.parse(calls[0][1]), [
    { uri: 'spotify:playlist:road', title: 'Road Trip', art: 'https://open.spotify.com/art/road.png' },
    { uri: 'spotify:album:blue', title: 'Blue Hours', art: 'https://open.spotify.com/art/blue.png' },
  ]);
});

test('goBack uses the page back button when enabled, else answers false', async (t) => {
  const { w } = player(t);
  assert.strictEqual(w.TordaBex.goBack(), false);
  w.TordaBex.playUri('spotify:album:blue');
  assert.strictEqual(w.TordaBex.goBack(), true);
  await wait(50);
  assert.strictEqual(w.location.pathname, '/');
});
