// MRAID bridge: native side sets state/sizes and fires events through mraid.*;
// creative calls are sent to the native side as mraid://<verb>?k=v navigations.
(function () {
    if (window.mraid) return;

    var state = 'loading', placementType = 'inline', viewable = false, logLevel = 5;
    var supports = {}, listeners = {}, queue = [], sending = false;
    var screenSize = {width: 0, height: 0}, maxSize = {width: 0, height: 0};
    var expandProperties = {width: 0, height: 0, useCustomClose: false, isModal: true};
    var resizeProperties = {width: 0, height: 0, offsetX: 0, offsetY: 0,
        customClosePosition: 'top-right', allowOffscreen: true};
    var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};
    var currentPosition = {x: 0, y: 0, width: 0, height: 0};
    var defaultPosition = {x: 0, y: 0, width: 0, height: 0};

    function log(level, msg) { if (level >= logLevel && window.console) console.log('mraid: ' + msg); }

    function send() {
        if (!queue.length) { sending = false; return; }
        sending = true;
        window.location.href = 'mraid://' + queue.shift();
        setTimeout(send, 50);
    }

    function callNative(verb, params) {
        var query = [];
        for (var k in params) {
            if (params.hasOwnProperty(k) && params[k] !== undefined && params[k] !== null)
                query.push(k + '=' + encodeURIComponent(params[k]));
        }
        queue.push(verb + (query.length ? '?' + query.join('&') : ''));
        log(2, 'call ' + verb);
        if (!sending) send();
    }

    function fire(name, args) {
        var list = (listeners[name] || []).slice();
        for (var i = 0; i < list.length; i++) {
            try { list[i].apply(null, args); } catch (e) { log(5, e); }
        }
    }

    var mraid = window.mraid = {
        util: {changeLogLevel: function (level) { logLevel = level; }},

        // ---- native -> JS ----
        setScreenSize: function (w, h) { screenSize = {width: w, height: h}; },
        setMaxSize: function (w, h) { maxSize = {width: w, height: h}; },
        setExpandSize: function (w, h) { expandProperties.width = w; expandProperties.height = h; },
        setSupports: function (feature, value) { supports[feature] = value; },
        setPlacementType: function (type) { placementType = type; },
        setState: function (s) { state = s; },
        setCurrentPosition: function (x, y, w, h) { currentPosition = {x: x, y: y, width: w, height: h}; },
        setDefaultPosition: function (x, y, w, h) { defaultPosition = {x: x, y: y, width: w, height: h}; },
        fireEvent: function (event, a, b) {
            switch (event) {
                case 'eventReady':
                    fire('ready', []);
                    break;
                case 'eventStateChange': // a: MRAID_STATE name, e.g. 'stateDefault'
                    if (a) state = a.replace(/^state/, '').toLowerCase();
                    fire('stateChange', [state]);
                    break;
                case 'eventSizeChange':
                    fire('sizeChange', [parseInt(a, 10), parseInt(b, 10)]);
                    break;
                case 'eventViewableChange':
                    viewable = (a === true || a === 'true');
                    fire('viewableChange', [viewable]);
                    break;
                case 'eventError': // a: action, b: message
                    fire('error', [b, a]);
                    break;
            }
        },

        // ---- creative API ----
        getVersion: function () { return '2.0'; },
        getState: function () { return state; },
        getPlacementType: function () { return placementType; },
        isViewable: function () { return viewable; },
        supports: function (feature) { return supports[feature] === true; },
        getScreenSize: function () { return screenSize; },
        getMaxSize: function () { return maxSize; },
        getCurrentPosition: function () { return currentPosition; },
        getDefaultPosition: function () { return defaultPosition; },
        getExpandProperties: function () { return expandProperties; },
        getResizeProperties: function () { return resizeProperties; },
        getOrientationProperties: function () { return orientationProperties; },

        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            if (!listener) { delete listeners[event]; return; }
            var list = listeners[event] || [], i = list.indexOf(listener);
            if (i !== -1) list.splice(i, 1);
        },

        close: function () { callNative('close'); },
        open: function (url) { callNative('open', {url: url}); },
        expand: function (url) { callNative('expand', {url: url}); },
        resize: function () { callNative('resize'); },
        useCustomClose: function (value) {
            expandProperties.useCustomClose = !!value;
            callNative('useCustomClose', {useCustomClose: !!value});
        },
        setExpandProperties: function (props) {
            if (props && props.useCustomClose !== undefined) mraid.useCustomClose(props.useCustomClose);
        },
        setResizeProperties: function (props) {
            for (var k in props) if (resizeProperties.hasOwnProperty(k)) resizeProperties[k] = props[k];
            var p = resizeProperties;
            callNative('setResizeProperties', {width: Math.round(p.width), height: Math.round(p.height),
                offsetX: Math.round(p.offsetX), offsetY: Math.round(p.offsetY),
                customClosePosition: p.customClosePosition, allowOffscreen: !!p.allowOffscreen});
        },
        setOrientationProperties: function (props) {
            for (var k in props) if (orientationProperties.hasOwnProperty(k)) orientationProperties[k] = props[k];
            callNative('setOrientationProperties', {
                allowOrientationChange: !!orientationProperties.allowOrientationChange,
                forceOrientation: orientationProperties.forceOrientation});
        },
        playVideo: function (url) { callNative('playVideo', {url: url}); },
        storePicture: function (url) { callNative('storePicture', {url: url}); },
        createCalendarEvent: function (params) {
            callNative('createCalendarEvent', {eventJSON: JSON.stringify(params)});
        }
    };
})();
