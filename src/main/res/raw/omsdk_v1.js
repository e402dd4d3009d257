// The OM SDK service script that the ads module injects in the player's web view: here, the bridge that
// receives the native session's events.
window.omidBridge = window.omidBridge || { startSession: function () {}, finishSession: function () {}, publishMediaEvent: function () {} };
