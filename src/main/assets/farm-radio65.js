/* farm-radio65.js: push-to-talk radio panel that drives the native FarmRadio65 controller. */
(function () {
    var key = '__RADIO65_KEY__';

    function send(command) {
        if (window.FarmRadio65 && window.__farmRadio) {
            window.FarmRadio65.command(window.__farmRadio.key, JSON.stringify(command));
        }
    }

    function mount(panel) {
        (document.body || document.documentElement).appendChild(panel);
    }

    if (window.__farmRadio) {
        window.__farmRadio.key = key;
        if (!window.__farmRadio.panel.isConnected) mount(window.__farmRadio.panel);
        send({action: 'state'});
        return;
    }

    function el(parent, tag, text, css) {
        var node = document.createElement(tag);
        if (text) node.textContent = text;
        if (css) node.style.cssText = css;
        if (parent) parent.appendChild(node);
        return node;
    }

    function check(parent, text) {
        var label = el(parent, 'label', '', 'display:block;margin:8px 0');
        var box = el(label, 'input', '', 'margin:0 8px 0 0;width:20px;height:20px;vertical-align:middle');
        box.type = 'checkbox';
        label.appendChild(document.createTextNode(text));
        return box;
    }

    function enable(button, on) {
        button.disabled = !on;
        button.style.opacity = on ? '1' : '0.45';
    }

    var font = 'font:15px/1.35 system-ui,-apple-system,"Segoe UI",Roboto,sans-serif;';
    var plain = 'display:block;width:100%;margin:6px 0;padding:10px;border:0;border-radius:8px;' +
        'background:#e2e6ea;color:#111;' + font;
    var radio = window.__farmRadio = {key: key};
    var panel = radio.panel = el(null, 'div', '', 'position:fixed;right:12px;bottom:12px;' +
        'z-index:2147483000;width:250px;max-width:calc(100vw - 24px);box-sizing:border-box;' +
        'padding:12px;border:1px solid #9aa5ad;border-radius:14px;background:#fff;color:#1b1b1b;' +
        'box-shadow:0 4px 16px rgba(0,0,0,.25);' + font);
    var status = el(panel, 'div', '', 'font-weight:bold;margin-bottom:4px');
    var speaker = el(panel, 'div', '', 'color:#0b5394');
    var members = el(panel, 'div', '', 'color:#444');
    var elapsed = el(panel, 'div', '', 'color:#b00020;font-weight:bold');
    var talk = el(panel, 'button', 'Bas konuş', plain + 'padding:20px 10px;font-size:20px;' +
        'font-weight:bold;background:#1e7d34;color:#fff;touch-action:none;user-select:none;' +
        '-webkit-user-select:none;-webkit-touch-callout:none');
    var toggle = el(panel, 'button', 'Telsiz ayarları', plain);
    var settings = el(panel, 'div', '', 'display:none;margin-top:6px;padding-top:6px;' +
        'border-top:1px solid #ccd3d8');
    var join = el(settings, 'button', 'Kanala katıl', plain);
    var leave = el(settings, 'button', 'Kanaldan ayrıl', plain);
    var mute = check(settings, 'Sessiz');
    var listen = check(settings, 'Sadece dinle');
    var volume = el(el(settings, 'label', 'Ses düzeyi', 'display:block;margin-top:8px'), 'input', '',
        'display:block;width:100%');
    volume.type = 'range';
    volume.min = '0';
    volume.max = '100';
    var mic = el(settings, 'div', '', 'color:#b00020;font-size:13px');
    var pressed = false;

    talk.addEventListener('pointerdown', function (event) {
        event.preventDefault();
        if (talk.disabled) return;
        pressed = true;
        try { talk.setPointerCapture(event.pointerId); } catch (e) { }
        send({action: 'start'});
    });
    function release(action) {
        return function () {
            if (!pressed) return;
            pressed = false;
            send({action: action});
        };
    }
    talk.addEventListener('pointerup', release('end'));
    talk.addEventListener('pointercancel', release('cancel'));
    talk.addEventListener('contextmenu', function (event) { event.preventDefault(); });
    toggle.addEventListener('click', function () {
        settings.style.display = settings.style.display === 'none' ? 'block' : 'none';
    });
    join.addEventListener('click', function () { send({action: 'join'}); });
    leave.addEventListener('click', function () { send({action: 'leave'}); });
    [mute, listen, volume].forEach(function (input) {
        input.addEventListener('change', function () {
            send({action: 'preferences', muted: mute.checked, listenOnly: listen.checked,
                volume: Number(volume.value)});
        });
    });

    window.FarmRadioReceive = function (state) {
        var s = state || {};
        var names = (s.members || []).map(function (m) { return m && (m.name || m.id); }).filter(Boolean);
        status.textContent = s.message || '';
        speaker.textContent = s.speaker ? s.speaker + ' konuşuyor' :
            (s.otherTalking ? 'Kanalı şu an başka biri kullanıyor.' : '');
        members.textContent = names.length ? 'Kanalda: ' + names.join(', ') : 'Kanalda kimse yok';
        elapsed.textContent = s.recording ?
            'Kayıt: ' + ((s.elapsedMs || 0) / 1000).toFixed(1).replace('.', ',') + ' sn' : '';
        talk.textContent = s.recording ? 'Kaydediliyor…' : 'Bas konuş';
        enable(talk, pressed || (s.connected && !s.listenOnly && !s.otherTalking && !s.joining));
        enable(join, !s.connected && !s.joining);
        enable(leave, !!s.connected);
        mute.checked = !!s.muted;
        listen.checked = !!s.listenOnly;
        if (typeof s.volume === 'number' && document.activeElement !== volume) volume.value = String(s.volume);
        mic.textContent = s.micAllowed === false && !s.listenOnly ? 'Mikrofon izni verilmedi.' : '';
        if (s.openSettings) settings.style.display = 'block';
    };

    window.FarmRadioReceive({message: 'Telsiz durumu alınıyor…'});
    mount(panel);
    send({action: 'state'});
})();
