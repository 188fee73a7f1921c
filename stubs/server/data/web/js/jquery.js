/* Stand-in for the app's CMS/MTS portal, e-edition server and the fixed third-party hosts, for tests and the start example:
   the few jQuery calls the portal widgets use ($(fn), $(selector).each/html/find/val). */
(function (w) {
  function Q(nodes) { this.nodes = nodes; }
  Q.prototype.each = function (f) { this.nodes.forEach(function (n, i) { f.call(n, i, n); }); return this; };
  Q.prototype.html = function (h) { this.nodes.forEach(function (n) { n.innerHTML = h; }); return this; };
  Q.prototype.find = function (s) { var r = []; this.nodes.forEach(function (n) { r = r.concat([].slice.call(n.querySelectorAll(s))); }); return new Q(r); };
  Q.prototype.val = function () { return this.nodes.length ? this.nodes[0].value : undefined; };
  w.jQuery = w.$ = function (a) {
    if (typeof a === 'function') { document.addEventListener('DOMContentLoaded', a); return; }
    return new Q(typeof a === 'string' ? [].slice.call(document.querySelectorAll(a)) : [a]);
  };
})(window);
