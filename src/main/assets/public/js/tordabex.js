// TordaBex runtime, injected into the player page by TordaBexPlugin's bootstrap: themes, custom CSS,
// the back button, and the playback and library reports sent to the native TordaBexBridge.
window.TordaBex = (function () {
  var THEME_KEY = 'tordabex-theme';
  var themes = {};
  var themeNames = [];
  var currentTheme = null;
  var reportedTitle = null;

  function byTestId(id) {
    return document.querySelector('[data-testid="' + id + '"]');
  }

  function textOf(id) {
    var el = byTestId(id);
    return el ? el.textContent.trim() : '';
  }

  // "m:ss" or "h:mm:ss" to milliseconds
  function toMs(text) {
    var seconds = 0;
    text.split(':').forEach(function (part) { seconds = seconds * 60 + (parseInt(part, 10) || 0); });
    return seconds * 1000;
  }

  function styleElement(id) {
    var el = document.getElementById(id);
    if (!el) {
      el = document.createElement('style');
      el.id = id;
      (document.head || document.documentElement).appendChild(el);
    }
    return el;
  }

  function applyTheme(name) {
    if (!Object.prototype.hasOwnProperty.call(themes, name)) return;
    styleElement('tordabex-theme').textContent = themes[name];
    currentTheme = name;
    try { localStorage.setItem(THEME_KEY, name); } catch (e) { /* storage may be off */ }
  }

  function nextTheme() {
    if (!themeNames.length) return;
    applyTheme(themeNames[(themeNames.indexOf(currentTheme) + 1) % themeNames.length]);
  }

  function clearTheme() {
    var el = document.getElementById('tordabex-theme');
    if (el) el.remove();
    currentTheme = null;
  }

  function injectCSS(id, css) {
    styleElement('tordabex-css-' + id).textContent = css;
  }

  function reportPlayback() {
    var title = textOf('context-item-info-title');
    if (!title) {
      if (reportedTitle) TordaBexBridge.playbackStopped();
      reportedTitle = null;
      return;
    }
    reportedTitle = title;
    var button = byTestId('control-button-playpause');
    var art = document.querySelector('[data-testid="now-playing-widget"] img');
    TordaBexBridge.updatePlayback(title, textOf('context-item-info-artist'), art ? art.src : '',
      !!button && button.getAttribute('aria-label') === 'Pause',
      toMs(textOf('playback-position')), toMs(textOf('playback-duration')));
  }

  function init(themeData) {
    themes = themeData.themes || {};
    themeNames = Object.keys(themes);
    var saved = null;
    try { saved = localStorage.getItem(THEME_KEY); } catch (e) { /* storage may be off */ }
    applyTheme(saved !== null && themes[saved] !== undefined ? saved : themeData['default']);
    setInterval(reportPlayback, 1000);
  }

  function goBack() {
    var button = byTestId('top-bar-back-button');
    if (button && !button.disabled) {
      button.click();
      return true;
    }
    return false;
  }

  function seekTo(ms) {
    var range = document.querySelector('[data-testid="playback-progressbar"] input[type="range"]');
    if (!range) return;
    range.value = String(ms);
    range.dispatchEvent(new Event('input', { bubbles: true }));
    range.dispatchEvent(new Event('change', { bubbles: true }));
  }

  function scrapeLibraryForAA() {
    var items = [];
    document.querySelectorAll('[aria-labelledby^="listrow-title-"]').forEach(function (row) {
      var titleId = row.getAttribute('aria-labelledby').split(' ')[0];
      var title = document.getElementById(titleId);
      var art = row.querySelector('img');
      items.push({
        uri: titleId.substring('listrow-title-'.length),
        title: title ? title.textContent.trim() : '',
        art: art ? art.src : ''
      });
    });
    TordaBexBridge.updateLibrary(JSON.stringify(items));
  }

  // spotify:TYPE:ID opens /TYPE/ID through the page's router, then presses its play button
  function playUri(uri) {
    var parts = uri.split(':');
    history.pushState({}, '', '/' + parts[1] + '/' + parts[2]);
    window.dispatchEvent(new PopStateEvent('popstate', { state: {} }));
    var tries = 0;
    var timer = setInterval(function () {
      var play = document.querySelector('[data-testid="action-bar-row"] [data-testid="play-button"]');
      if (play) play.click();
      if (play || ++tries >= 50) clearInterval(timer);
    }, 200);
  }

  return {
    init: init,
    applyTheme: applyTheme,
    nextTheme: nextTheme,
    clearTheme: clearTheme,
    injectCSS: injectCSS,
    goBack: goBack,
    seekTo: seekTo,
    scrapeLibraryForAA: scrapeLibraryForAA,
    playUri: playUri
  };
})();
