(function () {
  var form = document.getElementById('panel');
  var username = document.getElementById('username');
  var password = document.getElementById('password');
  var message = document.getElementById('message');
  var buttons = form.querySelectorAll('button');
  var retry = document.getElementById('retry');

  // Called by the overlay with {message, busy, saved}.
  window.accountStatus = function (status) {
    message.textContent = status.message || '';
    for (var i = 0; i < buttons.length; i++) {
      buttons[i].disabled = !!status.busy && buttons[i].id !== 'cancel';
    }
    retry.hidden = !status.saved;
  };

  form.addEventListener('submit', function (event) {
    event.preventDefault();
    AccountNative.login(JSON.stringify({ username: username.value, password: password.value }));
  });
  document.getElementById('register').addEventListener('click', function () { AccountNative.register(); });
  retry.addEventListener('click', function () { AccountNative.retrySaved(); });
  document.getElementById('cancel').addEventListener('click', function () { AccountNative.cancel(); });
})();
