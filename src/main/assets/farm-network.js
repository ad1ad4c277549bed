/* farm-network.js: routes the page's own API fetch calls through the native FarmNetwork bridge. */
(function () {
    if (window.__farmNetworkReady) return;
    window.__farmNetworkReady = true;
    var token = '__FARM_TOKEN__';
    var original = window.fetch;
    var pending = {};
    var nextId = 1;
    var exact = ['/mobile/android/login', '/mobile/android/logout',
        '/mobile/android/session-status', '/mobile/android/app/update-location'];
    function allowed(url, method) {
        var path = url.pathname;
        return url.protocol === 'https:' && url.host === location.host && !url.port &&
            !url.username && !url.password && (method === 'GET' || method === 'POST') &&
            !/%|\.\.|\\/.test(path) && /^[\w\-.~:\/?#\[\]@!$&'()*+,;=%]*$/.test(url.href) &&
            (path.indexOf('/mobile/app/') === 0 || path.indexOf('/mobile/work/') === 0 ||
                exact.indexOf(path) >= 0);
    }
    function plain(source, out) {
        if (!source) return out;
        if (Array.isArray(source)) source.forEach(function (pair) { out[pair[0]] = String(pair[1]); });
        else if (typeof source.forEach === 'function') source.forEach(function (v, k) { out[k] = String(v); });
        else Object.keys(source).forEach(function (k) { out[k] = String(source[k]); });
        return out;
    }
    function text(body, headers) {
        if (body === undefined || body === null) return '';
        if (typeof body === 'string') return body;
        if (typeof FormData !== 'undefined' && body instanceof FormData) body = new URLSearchParams(body);
        if (typeof URLSearchParams === 'undefined' || !(body instanceof URLSearchParams)) return null;
        if (!Object.keys(headers).some(function (k) { return k.toLowerCase() === 'content-type'; })) {
            headers['Content-Type'] = 'application/x-www-form-urlencoded;charset=UTF-8';
        }
        return body.toString();
    }
    function send(url, method, body, headers) {
        return new Promise(function (resolve, reject) {
            var id = nextId++;
            var headersJson = JSON.stringify(headers);
            if (body.length > 262144 || headersJson.length > 16384) {
                return reject(new TypeError('İstek çok büyük, gönderilemedi.'));
            }
            pending[id] = {resolve: resolve, reject: reject,
                logout: method === 'POST' && url.pathname === '/mobile/android/logout'};
            try {
                window.FarmNetwork.request(token, id, url.href, method, body, headersJson);
            } catch (e) {
                delete pending[id];
                reject(new TypeError('Sunucu isteği gönderilemedi.'));
            }
        });
    }
    window.__farmNetworkReply = function (id, reply) {
        var call = pending[id];
        if (!call) return;
        delete pending[id];
        reply = reply || {};
        try {
            if (reply.error) call.reject(new TypeError(reply.error));
            else call.resolve(new Response([204, 205, 304].indexOf(reply.status) >= 0 ? null : reply.body,
                {status: reply.status, headers: reply.headers || {}}));
        } catch (e) {
            call.reject(new TypeError('Sunucu yanıtı okunamadı.'));
        }
        if (call.logout && window.FarmNetwork) window.FarmNetwork.stopTracking(token);
    };
    window.fetch = function (input, init) {
        var request = typeof Request !== 'undefined' && input instanceof Request;
        var options = init || {};
        var method = String(options.method || (request && input.method) || 'GET').toUpperCase();
        var url;
        try { url = new URL(input.url || input, location.href); } catch (e) { url = null; }
        if (!window.FarmNetwork || !url || !allowed(url, method)) return original.apply(window, arguments);
        url.hash = '';
        var headers = plain(options.headers || (request && input.headers), {});
        if (request && method === 'POST' && options.body === undefined) {
            return input.clone().text().then(function (body) { return send(url, method, body, headers); });
        }
        var body = text(options.body, headers);
        return body === null ? original.apply(window, arguments) : send(url, method, body, headers);
    };
})();
