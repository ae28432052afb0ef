// Hides the player page's ad slots with one style element.
(function () {
  if (document.getElementById('tordabex-adblock')) return;
  var style = document.createElement('style');
  style.id = 'tordabex-adblock';
  style.textContent = '[data-testid*="ad-slot"], [aria-label="Advertisement"] { display: none !important; }';
  (document.head || document.documentElement).appendChild(style);
})();
