/*
 * pagewerkz.js - lets book pages call the app through its Cordova plugin.
 *
 * Include it after cordova.js (both live in <libraryDir>main/):
 *   <script src=".../main/cordova.js"></script>
 *   <script src=".../main/pagewerkz.js"></script>
 *
 * Every call goes to cordova.exec(success, error, "PhysicsFirstPlugin", action, [arg])
 * (com.galnovel.library.PhysicsFirstPlugin). The plugin reads args.getString(0) for every
 * action, so exactly one string argument is always sent ("" when the action needs none).
 *
 * AppPlugin.call(action, arg[, onSuccess, onError]) works for any action and returns a
 * Promise when the WebView has one. Some actions never answer (selectPage, finishLoading,
 * writeBasemark, writeScoremark, closeBrowser, ...); the helpers for those return nothing.
 */
(function (window, document) {
  'use strict';

  var SERVICE = 'PhysicsFirstPlugin';
  var ready = false;
  var waiting = [];

  function noop() {}

  document.addEventListener('deviceready', function () {
    ready = true;
    while (waiting.length) { waiting.shift()(); }
  }, false);

  // Sends one action once Cordova is ready; callbacks are optional.
  function send(action, arg, onSuccess, onError) {
    onSuccess = onSuccess || noop;
    onError = onError || noop;
    if (!window.cordova || typeof window.cordova.exec !== 'function') {
      onError('cordova.js is not loaded');
      return;
    }
    var run = function () {
      window.cordova.exec(onSuccess, onError, SERVICE, action,
        [arg === undefined || arg === null ? '' : String(arg)]);
    };
    if (ready) { run(); } else { waiting.push(run); }
  }

  // Generic call; returns a Promise if the WebView supports them (Android 4.4.3+).
  function call(action, arg, onSuccess, onError) {
    if (typeof window.Promise !== 'function') {
      send(action, arg, onSuccess, onError);
      return undefined;
    }
    return new window.Promise(function (resolve, reject) {
      send(action, arg,
        function (result) { if (onSuccess) { onSuccess(result); } resolve(result); },
        function (error) { if (onError) { onError(error); } reject(error); });
    });
  }

  window.AppPlugin = {
    call: call,
    // Table of contents: jump to the page with this PID (closes the TOC screen).
    selectPage: function (pid) { send('selectPage', pid); },
    // The page has finished loading: the reader shows the web view.
    finishLoading: function () { send('finishLoading', ''); },
    // Opens the submission screen for an activity; the plugin answers "".
    submitActivity: function (bookID, activityID) {
      return call('submitActivity', bookID + ',' + activityID);
    },
    // Ask the reader to recalculate the base mark / score mark.
    writeBasemark: function () { send('writeBasemark', ''); },
    writeScoremark: function () { send('writeScoremark', ''); },
    // Id of the open book and of the signed-in user.
    getBookID: function () { return call('getBookID', ''); },
    getUserID: function () { return call('getUserID', ''); }
  };
}(window, document));
