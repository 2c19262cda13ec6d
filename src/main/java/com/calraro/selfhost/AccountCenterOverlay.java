/*
 * Overlays an account interface on top of an Activity's content: a draggable floating ball that
 * tucks against a screen edge, a login WebView served from packaged assets, and a player-center
 * WebView loaded from the configured account origin. Credentials sent from the login page's
 * JavaScript bridge go through the session service on a single background executor (login, then
 * exchange), and each outcome is posted back to the main thread. Epoch counters let those replies
 * drop themselves once their screen has closed or been replaced. A successful admit saves the
 * identity to a file, passes the role set to the listener and swaps the login screen for the ball.
 * Opening the player center first writes a session cookie, or an expired one for registration, and
 * cookie writes are serialized through a single pending slot.
 */
package com.calraro.selfhost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State is changed from main-thread callbacks; the io executor only runs service calls and posts
 * their outcomes back through main before anything is touched.
 */
public final class AccountCenterOverlay {
  /**
   * admit may throw to reject a login, and then the previous saved identity is restored;
   * roleContext is read on the main thread just before a web cookie is built.
   */
  public interface Listener {
    void admit(Map<String, Object> roles) throws Exception;
    void completed();
    void cancelled();
    void logoutRequested();
    void runLua(String script);
    Map<String, Object> roleContext();
  }

  /**
   * Virtual origin for the login page: requests under it are answered from the app's
   * account-center assets by interception, and no network fetch is made for it.
   */
  private static final String LOCAL = "https://calraro-account.local/";
  /**
   * Idle delay after the last interaction before the ball slides mostly off-screen and fades.
   */
  private static final long BALL_IDLE_MS = 3000;

  private final Activity activity;
  private final FrameLayout host;
  private final TextView ball;
  private final Listener listener;
  private final String origin;
  private final AccountCenterSession service;
  private final File identityFile;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Single thread, so login, exchange, cookie and logout calls run one at a time in submission
   * order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Null means signed out; it is loaded from identityFile in the constructor and decides whether
   * the ball shows and whether openPlayer goes to the login screen.
   */
  private Map<String, Object> identity;
  private FrameLayout login;
  private WebView loginView;
  private FrameLayout page;
  private WebView pageView;
  private TextView pageStatus;
  private LinearLayout statusPanel;
  private String playerTarget;
  /**
   * Blocks a second authenticate or restore while one is in flight; admit, failure, showLogin and
   * closeLogin all reset it.
   */
  private boolean busy;
  private boolean destroyed;
  private boolean pageFailed;
  private boolean ballTucked;
  private boolean ballDragging;
  /**
   * Set when a touch-down reveals a tucked ball, so the rest of that gesture is consumed instead
   * of clicking or dragging.
   */
  private boolean ballSwallow;
  private float ballDownX;
  private float ballDownY;
  private float ballStartX;
  private float ballStartY;
  /**
   * Only one setCookie runs at a time; a write arriving meanwhile waits in pendingCookie,
   * replacing any command already waiting there.
   */
  private boolean cookieWriting;
  private Runnable pendingCookie;
  /**
   * Each epoch is bumped when its screen opens or closes or a request starts; async callbacks
   * capture the value and do nothing if it has since changed.
   */
  private long loginEpoch;
  private long pageEpoch;

  /**
   * Held in a field so removeCallbacks matches the exact Runnable that postDelayed queued.
   */
  private final Runnable tuckBall = this::tuckBall;

  /**
   * The side is stored on drag release and defaults to the right edge.
   */
  private boolean ballRight() {
    return activity.getSharedPreferences("account-center-position", Activity.MODE_PRIVATE)
        .getBoolean("right", true);
  }

  /**
   * With density 2 the ball is 96 px and a tucked ball hides 96 - 32 = 64 px, leaving a third
   * visible; on a 1080 px wide host the right side gives 984 + 64 = 1048, the left side gives -64.
   */
  private float ballEdgeX(boolean tucked) {
    int size = dp(48);
    int hide = tucked ? size - size / 3 : 0;
    return ballRight() ? Math.max(0, host.getWidth() - size) + hide : -hide;
  }

  /**
   * y is stored as a fraction of the vertical travel so the position survives host resizes; the
   * fraction is clamped to 0..1 and defaults to 0.35, so a 2000 px host with a 96 px ball gives
   * 1904 * 0.35 = 666.4.
   */
  private void placeBall() {
    SharedPreferences preferences =
        activity.getSharedPreferences("account-center-position", Activity.MODE_PRIVATE);
    ball.animate().cancel();
    ball.setX(ballEdgeX(ballTucked));
    ball.setAlpha(ballTucked ? 0.60f : 1f);
    ball.setY(Math.max(0, host.getHeight() - dp(48)) * Math.max(0f, Math.min(1f,
        preferences.getFloat("y", 0.35f))));
  }

  /**
   * Removing the earlier callback first makes repeated calls restart the idle timer instead of
   * stacking several tucks.
   */
  private void scheduleTuck() {
    main.removeCallbacks(tuckBall);
    if (ball.getVisibility() == View.VISIBLE) main.postDelayed(tuckBall, BALL_IDLE_MS);
  }

  /**
   * Skipped while dragging or pressed so the ball never slides out from under a finger.
   */
  private void tuckBall() {
    if (destroyed || ball.getVisibility() != View.VISIBLE || ballDragging || ball.isPressed()) return;
    ballTucked = true;
    ball.animate().x(ballEdgeX(true)).alpha(0.60f).setDuration(200).start();
  }

  private void expandBall() {
    ballTucked = false;
    ball.animate().x(ballEdgeX(false)).alpha(1f).setDuration(150).start();
    scheduleTuck();
  }

  /**
   * Only shows when signed in and neither the login nor the player screen is open, so callers can
   * invoke it after any close without checking.
   */
  private void showBall() {
    if (destroyed || identity == null || page != null || login != null) return;
    ballTucked = false;
    ball.setVisibility(View.VISIBLE);
    placeBall();
    scheduleTuck();
  }

  /**
   * Cancelling the pending tuck and animation keeps a hidden ball from moving when it is shown
   * again.
   */
  private void hideBall() {
    main.removeCallbacks(tuckBall);
    ball.animate().cancel();
    ball.setVisibility(View.GONE);
  }

  public AccountCenterOverlay(Activity activity, Map<String, Object> config, Listener listener) {
    this.activity = activity;
    this.listener = listener;
    // Both base URLs must pass checkedOrigin, and the exchange path must equal the exact expected
    // string, or construction throws.
    this.origin = AccountCenterHttp.checkedOrigin(Json.string(config, "accountCenterBaseUrl"));
    String game = AccountCenterHttp.checkedOrigin(Json.string(config, "gameBaseUrl"));
    if (!"/account/sdk/exchange".equals(Json.string(config, "sdkExchangePath"))) {
      throw new IllegalArgumentException("账号换票路径无效");
    }
    this.service = new AccountCenterSession(new AccountCenterHttp(origin, game));
    identityFile = new File(activity.getFilesDir(), "account-center/sdk-session.json");
    // Reading is capped at 32768 bytes; any read, parse or validation failure leaves the overlay
    // signed out instead of failing construction.
    try {
      if (identityFile.isFile()) {
        try (FileInputStream input = new FileInputStream(identityFile)) {
          identity = AccountCenterSession.checkedIdentity(Json.object(PatchStore.utf8(
              PatchStore.read(input, 32768))));
        }
      }
    } catch (Exception ignored) {
      identity = null;
    }
    // The host is added above the existing content and stays non-clickable, so only its child
    // views take touches.
    host = new FrameLayout(activity);
    host.setClickable(false);
    activity.addContentView(host, new FrameLayout.LayoutParams(-1, -1));
    ball = new TextView(activity);
    ball.setText("账号");
    ball.setTextSize(13);
    ball.setTextColor(Color.WHITE);
    ball.setTypeface(null, Typeface.BOLD);
    ball.setGravity(Gravity.CENTER);
    ball.setFocusable(true);
    ball.setClickable(true);
    android.graphics.drawable.GradientDrawable ballBackground =
        new android.graphics.drawable.GradientDrawable();
    ballBackground.setShape(android.graphics.drawable.GradientDrawable.OVAL);
    ballBackground.setColor(Color.rgb(39, 100, 150));
    ballBackground.setStroke(dp(1), Color.rgb(218, 231, 242));
    ball.setBackground(ballBackground);
    ball.setElevation(dp(8));
    ball.setContentDescription("账号中心悬浮球，点击打开，拖动调整位置，长按切换账号");
    host.addView(ball, new FrameLayout.LayoutParams(dp(48), dp(48)));
    ball.setVisibility(View.GONE);
    // Every host layout change re-places the ball from the saved side and height fraction, which
    // also positions it after the first layout when the host has real size.
    host.addOnLayoutChangeListener((view, left, top, right, bottom,
        oldLeft, oldTop, oldRight, oldBottom) -> placeBall());
    ball.setOnClickListener(view -> openPlayer(false, false));
    ball.setOnLongClickListener(view -> {
      // Item 2 asks the listener to log out; items 0 and 1 open the player center, item 1 with the
      // top-up flag.
      new AlertDialog.Builder(activity).setTitle("账号中心")
          .setItems(new String[] {"玩家中心", "钱包充值", "切换账号"}, (dialog, which) -> {
            if (which == 2) listener.logoutRequested();
            else openPlayer(which == 1, false);
          })
          .setNegativeButton("返回游戏", null)
          .show();
      return true;
    });
    // Returning false on a plain touch-down leaves the View's own click and long-click handling in
    // place; later returns of true take over the gesture.
    ball.setOnTouchListener((view, event) -> {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        main.removeCallbacks(tuckBall);
        ballDownX = event.getRawX();
        ballDownY = event.getRawY();
        ballStartX = ball.getX();
        ballStartY = ball.getY();
        ballDragging = false;
        ballSwallow = ballTucked;
        // A gesture is swallowed only when it starts this reveal.
        if (ballTucked) {
          expandBall();
          return true;
        }
        return false;
      }
      // A swallowed gesture consumes every later event; its release only restarts the idle timer.
      if (ballSwallow) {
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
          ballSwallow = false;
          scheduleTuck();
        }
        return true;
      }
      if (action == MotionEvent.ACTION_MOVE) {
        float deltaX = event.getRawX() - ballDownX;
        float deltaY = event.getRawY() - ballDownY;
        // The drag threshold uses |dx| + |dy| against the touch slop, and once dragging, the ball
        // is clamped inside the host bounds.
        if (Math.abs(deltaX) + Math.abs(deltaY)
            > ViewConfiguration.get(activity).getScaledTouchSlop()) ballDragging = true;
        if (ballDragging) {
          // Cancel the View click once a drag wins the gesture.
          ball.setPressed(false);
          ball.setX(Math.max(0, Math.min(host.getWidth() - dp(48), ballStartX + deltaX)));
          ball.setY(Math.max(0, Math.min(host.getHeight() - dp(48), ballStartY + deltaY)));
          return true;
        }
      }
      // Release always restarts the idle timer; after a drag the result is saved and placeBall
      // snaps x to the chosen edge.
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        scheduleTuck();
        if (ballDragging) {
          ballDragging = false;
          // The side is right when x passes the horizontal midpoint; y is saved as a fraction of
          // height minus ball size, with the divisor floored at 1, so y 500 on a 1100 px host with
          // a 100 px ball saves 0.5.
          activity.getSharedPreferences("account-center-position", Activity.MODE_PRIVATE)
              .edit().putBoolean("right", ball.getX() > host.getWidth() / 2f)
              .putFloat("y", Math.max(0, Math.min(1, ball.getY()
                  / Math.max(1, host.getHeight() - dp(48))))).apply();
          placeBall();
          // Consuming the release of a drag keeps it from also counting as a click.
          return true;
        }
      }
      return false;
    });
    // A saved identity counts as signed in, so the ball shows from the start.
    showBall();
  }

  /**
   * Rounds to the nearest pixel: 1 dp at density 2.75 gives 2.75 + 0.5 = 3.25, truncated to 3.
   */
  private int dp(int value) {
    return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Zero-byte body returned in place of any request that is blocked or cannot be served.
   */
  private static WebResourceResponse empty() {
    return new WebResourceResponse("text/plain", "UTF-8",
        new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Both screens lose file and content access, mixed content and third-party cookies; only the
   * player page gets DOM storage and multiple-window support.
   */
  private void settings(WebView view, boolean login) {
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(!login);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(!login);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
  }

  /**
   * A no-op while a login screen exists; bumping loginEpoch discards replies from any earlier
   * screen.
   */
  public void showLogin() {
    if (destroyed || login != null) return;
    ++loginEpoch;
    busy = false;
    hideBall();
    login = new FrameLayout(activity);
    login.setClickable(true);
    loginView = new WebView(activity);
    settings(loginView, true);
    loginView.setBackgroundColor(Color.TRANSPARENT);
    loginView.addJavascriptInterface(new LoginBridge(), "AccountNative");
    loginView.setWebViewClient(new WebViewClient() {
      // Returning true cancels, so the login page itself is the only URL this WebView may navigate
      // to.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !url.equals(LOCAL + "login.html");
      }

      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
      }

      // Only login.html, login.css, login.js and the two v2 PNG names under LOCAL are served from
      // assets; every other URL, including off-origin ones and missing assets, gets an empty body.
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (!url.startsWith(LOCAL)) return empty();
        String name = url.substring(LOCAL.length());
        if (!name.matches("login\\.(html|css|js)|login-(panel|button)-v2\\.png")) return empty();
        try {
          String mime = name.endsWith(".css") ? "text/css" : name.endsWith(".js")
              ? "application/javascript" : name.endsWith(".png") ? "image/png" : "text/html";
          return new WebResourceResponse(mime, "UTF-8",
              activity.getAssets().open("account-center/" + name));
        } catch (Exception e) {
          return empty();
        }
      }

      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString());
      }

      // Once the page has loaded, its status is cleared, and a saved identity starts an automatic
      // restore.
      public void onPageFinished(WebView view, String url) {
        if (view != loginView || !url.equals(LOCAL + "login.html")) return;
        render("", false);
        if (identity != null) restore();
      }

      // Certificate errors cancel the load, with no way to proceed.
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
      }
    });
    login.addView(loginView, new FrameLayout.LayoutParams(-1, -1));
    host.addView(login, new FrameLayout.LayoutParams(-1, -1));
    loginView.loadUrl(LOCAL + "login.html");
  }

  /**
   * The phase variable records whether login or exchange threw, so the message can name the failed
   * step; the local identity shadows the field until admit commits it.
   */
  private void authenticate(String username, String password) {
    if (busy) return;
    busy = true;
    long epoch = ++loginEpoch;
    render("正在验证账号…", true);
    io.execute(() -> {
      AccountCenterOverlayErrors.Phase phase = AccountCenterOverlayErrors.Phase.LOGIN;
      try {
        Map<String, Object> identity = service.login(username, password);
        phase = AccountCenterOverlayErrors.Phase.EXCHANGE;
        Map<String, Object> roles = service.exchange(identity);
        main.post(() -> admit(epoch, identity, roles));
      } catch (Exception error) {
        AccountCenterOverlayErrors.Phase failedPhase = phase;
        main.post(() -> loginFailure(epoch, error, failedPhase));
      }
    });
  }

  /**
   * The identity is snapshotted so a later change to the field does not alter which identity this
   * exchange uses.
   */
  private void restore() {
    if (busy || identity == null) return;
    busy = true;
    long epoch = ++loginEpoch;
    Map<String, Object> saved = identity;
    render("正在恢复已保存的账号…", true);
    io.execute(() -> {
      try {
        Map<String, Object> roles = service.exchange(saved);
        main.post(() -> admit(epoch, saved, roles));
      } catch (Exception error) {
        main.post(() -> loginFailure(epoch, error,
            AccountCenterOverlayErrors.Phase.EXCHANGE));
      }
    });
  }

  /**
   * Results are dropped if the epoch moved or the login screen closed; the file is written before
   * listener.admit, and the field changes only after both succeed.
   */
  private void admit(long epoch, Map<String, Object> newIdentity, Map<String, Object> roles) {
    if (destroyed || epoch != loginEpoch || login == null) return;
    Map<String, Object> previous = identity;
    AccountCenterOverlayErrors.Phase phase = AccountCenterOverlayErrors.Phase.SAVE;
    try {
      // The saved identity and admitted role set commit together.
      PatchStore.atomicWrite(identityFile, Json.write(newIdentity).getBytes(StandardCharsets.UTF_8));
      phase = AccountCenterOverlayErrors.Phase.ADMIT;
      listener.admit(roles);
      identity = newIdentity;
      busy = false;
      closeLogin();
      showBall();
      listener.completed();
    } catch (Exception error) {
      // If saving or the listener fails, the file is rewritten with the previous identity, or an
      // empty map when there was none.
      try {
        PatchStore.atomicWrite(identityFile, Json.write(previous == null ? Json.map() : previous)
            .getBytes(StandardCharsets.UTF_8));
      } catch (Exception ignored) {
        // Keep the rejected memory state authoritative.
      }
      loginFailure(epoch, error, phase);
    }
  }

  /**
   * Only an invalidIdentity failure wipes the saved identity and file; other errors keep it so the
   * page can offer retrySaved.
   */
  private void loginFailure(long epoch, Exception error,
      AccountCenterOverlayErrors.Phase phase) {
    if (destroyed || epoch != loginEpoch || login == null) return;
    busy = false;
    if (error instanceof AccountCenterHttp.Failure
        && ((AccountCenterHttp.Failure) error).invalidIdentity) {
      identity = null;
      try {
        PatchStore.atomicWrite(identityFile, "{}".getBytes(StandardCharsets.UTF_8));
      } catch (Exception ignored) {
        // Memory is already cleared.
      }
    }
    render(AccountCenterOverlayErrors.message(error, phase), false);
  }

  /**
   * Pushes message, busy and whether an identity is saved into window.accountStatus; the busy
   * parameter is what the page sees, separate from the field.
   */
  private void render(String message, boolean busy) {
    if (loginView == null) return;
    Map<String, Object> status = Json.map();
    status.put("message", message);
    status.put("busy", busy);
    status.put("saved", identity != null);
    loginView.evaluateJavascript("window.accountStatus(" + Json.write(status) + ")", null);
  }

  /**
   * Bumping loginEpoch drops any in-flight login reply, and removing the bridge before destroy
   * stops further page calls into it.
   */
  private void closeLogin() {
    ++loginEpoch;
    busy = false;
    if (loginView != null) {
      hideKeyboard(loginView);
      loginView.removeJavascriptInterface("AccountNative");
      loginView.stopLoading();
      loginView.destroy();
      loginView = null;
    }
    if (login != null) {
      host.removeView(login);
      login = null;
    }
  }

  /**
   * Registration opens the player page above the login screen, so cancelling closes that page as
   * well before notifying the listener.
   */
  private void cancelLogin() {
    if (login == null) return;
    closePlayer();
    closeLogin();
    listener.cancelled();
  }

  private void hideKeyboard(View view) {
    InputMethodManager input = (InputMethodManager) activity.getSystemService(
        Context.INPUT_METHOD_SERVICE);
    if (input != null) input.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * Bridge methods run on a WebView thread, so each posts to main before reading or changing
   * overlay state.
   */
  private final class LoginBridge {
    @android.webkit.JavascriptInterface
    public void login(String request) {
      main.post(() -> {
        if (busy || loginView == null || destroyed) return;
        try {
          // The request is JSON with username and password fields; any parse failure only shows
          // the fill-in prompt.
          Map<String, Object> body = Json.object(request);
          authenticate(Json.string(body, "username"), Json.string(body, "password"));
        } catch (Exception error) {
          render("请填写有效账号和密码", false);
        }
      });
    }

    @android.webkit.JavascriptInterface
    public void register() {
      main.post(() -> {
        if (!busy && login != null) openPlayer(false, true);
      });
    }

    @android.webkit.JavascriptInterface
    public void retrySaved() {
      main.post(() -> {
        if (!busy && login != null && identity != null) restore();
      });
    }

    @android.webkit.JavascriptInterface
    public void cancel() {
      main.post(AccountCenterOverlay.this::cancelLogin);
    }
  }

  /**
   * Any previous page is closed first; without an identity, only the registration path opens the
   * page, otherwise login is shown. Retry reopens with the same arguments, building a fresh
   * WebView and epoch.
   */
  public void openPlayer(boolean topUp, boolean register) {
    if (destroyed) return;
    closePlayer();
    if (!register && identity == null) {
      showLogin();
      return;
    }
    long epoch = ++pageEpoch;
    // topUp only appends topup=1 to the player path on the configured origin.
    playerTarget = origin + "/player" + (topUp ? "?topup=1" : "");
    hideBall();
    pageFailed = false;
    page = new FrameLayout(activity);
    page.setBackgroundColor(Color.WHITE);
    page.setClickable(true);
    statusPanel = new LinearLayout(activity);
    statusPanel.setOrientation(LinearLayout.VERTICAL);
    statusPanel.setGravity(Gravity.CENTER_HORIZONTAL);
    statusPanel.setPadding(dp(20), dp(16), dp(20), dp(16));
    statusPanel.setElevation(dp(6));
    android.graphics.drawable.GradientDrawable panelBackground =
        new android.graphics.drawable.GradientDrawable();
    panelBackground.setColor(Color.argb(240, 255, 255, 255));
    panelBackground.setCornerRadius(dp(10));
    panelBackground.setStroke(dp(1), Color.rgb(210, 218, 226));
    statusPanel.setBackground(panelBackground);
    pageStatus = new TextView(activity);
    pageStatus.setTextColor(Color.rgb(40, 52, 64));
    pageStatus.setTextSize(15);
    pageStatus.setGravity(Gravity.CENTER);
    statusPanel.addView(pageStatus);
    LinearLayout actions = new LinearLayout(activity);
    actions.setGravity(Gravity.CENTER);
    Button retry = new Button(activity);
    retry.setText("重试");
    retry.setOnClickListener(view -> openPlayer(topUp, register));
    Button back = new Button(activity);
    back.setText("返回游戏");
    back.setOnClickListener(view -> closePlayer());
    actions.addView(retry, new LinearLayout.LayoutParams(dp(120), dp(44)));
    actions.addView(back, new LinearLayout.LayoutParams(dp(120), dp(44)));
    LinearLayout.LayoutParams actionsLayout = new LinearLayout.LayoutParams(-2, -2);
    actionsLayout.topMargin = dp(12);
    statusPanel.addView(actions, actionsLayout);
    statusPanel.setVisibility(View.GONE);
    pageView = new WebView(activity);
    settings(pageView, false);
    // Callbacks compare against this exact WebView so a replaced page cannot act through them.
    WebView target = pageView;
    pageView.setWebViewClient(new WebViewClient() {
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Suppress every off-origin request, subframes included, so no foreign frame reaches the
        // bridge.
        return !sameOrigin(request.getUrl().toString()) ? empty() : null;
      }

      public void onPageStarted(WebView view, String url, Bitmap icon) {
        // Fail closed for any hop that interception missed.
        if (!sameOrigin(url)) view.stopLoading();
      }

      public void onPageFinished(WebView view, String url) {
        if (view != pageView || pageFailed || !sameOrigin(url)) return;
        status("");
      }

      private boolean navigate(WebView view, String url, boolean main, boolean async) {
        // validated is false once this page is stale, so the navigation rules can refuse it.
        boolean validated = view == target && currentPage(epoch, target);
        // The request-based path passes main-frame information; the legacy path compares against
        // the WebView's current URL. ALLOW lets the load proceed, EXTERNAL hands the URL to the
        // system, and anything else is blocked.
        AccountCenterNavigation.Action action = async
            ? AccountCenterNavigation.navigate(origin, url, main, validated)
            : AccountCenterNavigation.legacy(origin, view.getUrl(), url, validated);
        if (action == AccountCenterNavigation.Action.ALLOW) return false;
        if (action == AccountCenterNavigation.Action.EXTERNAL) openExternal(url);
        return true;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return navigate(view, url, false, false);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return navigate(view, request.getUrl().toString(), request.isForMainFrame(), true);
      }

      public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
        h.cancel();
        // The panel explains the failure and offers retry or return.
        fail("证书验证失败，请重试或返回游戏。");
      }

      public void onReceivedError(WebView v, int code, String d, String u) {
        // fail sets pageFailed, which stops onPageFinished from hiding the error panel.
        if (v == pageView) fail("账号页面加载失败，请重试或返回游戏。");
      }

      public void onReceivedHttpError(WebView v, WebResourceRequest r,
          WebResourceResponse response) {
        if (r.isForMainFrame() && v == pageView) fail("账号页面暂不可用，请重试或返回游戏。");
      }
    });
    // Downloads go to an external handler only while this page is current.
    pageView.setDownloadListener((url, agent, disposition, mimeType, length) -> {
      if (currentPage(epoch, target)) openExternal(url);
    });
    pageView.setWebChromeClient(new WebChromeClient() {
      public boolean onCreateWindow(WebView view, boolean dialog, boolean user,
          Message result) {
        // Only user-initiated popups from the current page are accepted; the popup WebView is
        // never attached to a view and only decides where its first main-frame navigation goes.
        if (!user || view != target || !currentPage(epoch, target)) return false;
        WebView popup = new WebView(activity);
        popup.setWebViewClient(new WebViewClient() {
          private boolean taken;
          // taken makes the decision happen once; subframe loads are blocked without deciding, and
          // after a main-frame decision the popup is destroyed on the main thread.
          private boolean handle(String url, boolean main) {
            if (taken) return true;
            AccountCenterNavigation.Action action = AccountCenterNavigation.popup(
                url, main, currentPage(epoch, target));
            if (action == AccountCenterNavigation.Action.ALLOW) return false;
            if (!main) return true;
            taken = true;
            if (action == AccountCenterNavigation.Action.EXTERNAL) openExternal(url);
            // The handle parameter named main shadows the Handler field, hence the qualified
            // reference.
            AccountCenterOverlay.this.main.post(popup::destroy);
            return true;
          }
          @Override
          public boolean shouldOverrideUrlLoading(WebView popupView, String url) {
            return handle(url, true);
          }
          @Override
          public boolean shouldOverrideUrlLoading(WebView popupView,
              WebResourceRequest request) {
            return handle(request.getUrl().toString(), request.isForMainFrame());
          }
          @Override
          public WebResourceResponse shouldInterceptRequest(WebView popupView, String url) {
            // Interception runs off the main thread, so the decision is posted to main while the
            // popup is given an empty body.
            main.post(() -> handle(url, true));
            return empty();
          }
          @Override
          public WebResourceResponse shouldInterceptRequest(WebView popupView,
              WebResourceRequest request) {
            main.post(() -> handle(request.getUrl().toString(), request.isForMainFrame()));
            return empty();
          }
        });
        ((WebView.WebViewTransport) result.obj).setWebView(popup);
        result.sendToTarget();
        return true;
      }
    });
    // The bridge carries this page's epoch and WebView so calls from a replaced page are ignored.
    pageView.addJavascriptInterface(new PageBridge(epoch, target), "LyjNative");
    page.addView(pageView, new FrameLayout.LayoutParams(-1, -1));
    page.addView(statusPanel, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    host.addView(page, new FrameLayout.LayoutParams(-1, -1));
    status(register ? "正在打开注册和玩家中心…" : "正在登录玩家中心…");
    // Registration starts from an expired session cookie.
    if (register) {
      writeCookie(epoch, target, expiredCookie(), () -> target.loadUrl(playerTarget));
    } else {
      // Identity and role context are snapshotted on the main thread; the cookie built on io is
      // used only if the page is still current and the identity field is still the same object.
      Map<String, Object> expectedIdentity = identity;
      Map<String, Object> context = listener.roleContext();
      io.execute(() -> {
        try {
          String cookie = service.webCookie(expectedIdentity,
              origin.startsWith("https:"), context);
          main.post(() -> {
            if (!currentPage(epoch, target) || identity != expectedIdentity) return;
            writeCookie(epoch, target, cookie, () -> {
              status("");
              target.loadUrl(playerTarget);
            });
          });
        } catch (Exception error) {
          main.post(() -> {
            if (currentPage(epoch, target)) {
              fail(AccountCenterOverlayErrors.message(error,
                  AccountCenterOverlayErrors.Phase.WEB_SESSION));
            }
          });
        }
      });
    }
  }

  /**
   * pageFailed stays set until the next openPlayer builds a new page.
   */
  private void fail(String message) {
    pageFailed = true;
    status(message);
  }

  /**
   * A null or empty message hides the panel; any other text shows it.
   */
  private void status(String message) {
    if (pageStatus == null || statusPanel == null) return;
    pageStatus.setText(message);
    statusPanel.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
  }

  public void closePage() {
    if (!destroyed && page != null) closePlayer();
  }

  /**
   * True only while not destroyed, the epoch is unchanged and the same WebView instance is still
   * the current page.
   */
  private boolean currentPage(long epoch, WebView target) {
    return !destroyed && pageEpoch == epoch && pageView == target;
  }

  /**
   * The flush and done run only if the page is still current and the write succeeded; the queued
   * command then runs regardless, since it rechecks currentPage itself.
   */
  private void writeCookie(long epoch, WebView target, String cookie, Runnable done) {
    Runnable command = () -> {
      if (!currentPage(epoch, target)) return;
      cookieWriting = true;
      CookieManager.getInstance().setCookie(origin, cookie, success -> {
        cookieWriting = false;
        if (currentPage(epoch, target)) {
          if (Boolean.TRUE.equals(success)) {
            CookieManager.getInstance().flush();
            done.run();
          } else {
            fail("玩家中心会话保存失败，请重试或返回游戏。");
          }
        }
        Runnable next = pendingCookie;
        pendingCookie = null;
        if (!destroyed && next != null) next.run();
      });
    };
    if (cookieWriting) pendingCookie = command;
    else command.run();
  }

  /**
   * Max-Age=0 deletes the session cookie; Secure is added only for an https origin.
   */
  private String expiredCookie() {
    return "lyj_player_session=; Path=/; Max-Age=0; HttpOnly; SameSite=Lax"
        + (origin.startsWith("https:") ? "; Secure" : "");
  }

  private boolean sameOrigin(String url) {
    return AccountCenterNavigation.sameOrigin(origin, url);
  }

  /**
   * URLs rejected by externalUrl are ignored; when no activity can open one, a toast is shown
   * instead.
   */
  private void openExternal(String url) {
    if (!AccountCenterNavigation.externalUrl(url)) return;
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (Exception error) {
      Toast.makeText(activity, "无法打开外部页面，请检查浏览器。", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Bumping pageEpoch and dropping any queued cookie write stops stale callbacks from touching a
   * later page; the ball reappears if allowed.
   */
  private void closePlayer() {
    ++pageEpoch;
    pendingCookie = null;
    if (pageView != null) {
      hideKeyboard(pageView);
      pageView.stopLoading();
      pageView.destroy();
      pageView = null;
    }
    if (page != null) {
      host.removeView(page);
      page = null;
      pageStatus = null;
      statusPanel = null;
    }
    showBall();
  }

  /**
   * WebView history is used before closing; returning false leaves the back press to the caller.
   */
  public boolean back() {
    if (page != null) {
      if (pageView != null && pageView.canGoBack()) pageView.goBack();
      else closePlayer();
      return true;
    }
    if (login != null) {
      cancelLogin();
      return true;
    }
    return false;
  }

  /** Clears the local identity before best-effort remote revocation. */
  public void clearIdentity() {
    // The field is cleared before the screens close, so the showBall in closePlayer keeps the ball
    // hidden.
    Map<String, Object> expiredIdentity = identity;
    identity = null;
    closePlayer();
    closeLogin();
    hideBall();
    try {
      PatchStore.atomicWrite(identityFile, "{}".getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      // Memory authority is already expired.
    }
    // The expiry waits behind any in-flight cookie write and is flushed whether or not setCookie
    // reports success.
    Runnable expire = () -> {
      cookieWriting = true;
      CookieManager.getInstance().setCookie(origin, expiredCookie(), success -> {
        cookieWriting = false;
        CookieManager.getInstance().flush();
        Runnable next = pendingCookie;
        pendingCookie = null;
        if (!destroyed && next != null) next.run();
      });
    };
    if (cookieWriting) pendingCookie = expire;
    else expire.run();
    // Remote logout only runs when an identity existed; an invalidIdentity failure counts as
    // already logged out and shows no toast.
    if (expiredIdentity != null) io.execute(() -> {
      try {
        service.logout(expiredIdentity);
      } catch (AccountCenterHttp.Failure failure) {
        if (!failure.invalidIdentity) remoteLogoutFailed();
      } catch (Exception failure) {
        remoteLogoutFailed();
      }
    });
  }

  private void remoteLogoutFailed() {
    main.post(() -> {
      // Skipped when the overlay is destroyed or the activity is finishing, since the toast would
      // have no screen to show on.
      if (destroyed || activity.isFinishing()) return;
      Toast.makeText(activity, "本机已退出，远端账号注销未确认，请检查网络。",
          Toast.LENGTH_LONG).show();
    });
  }

  public void destroy() {
    // destroyed is set first so posted callbacks and queued cookie commands stop; shutdownNow also
    // interrupts running io work.
    destroyed = true;
    closePlayer();
    closeLogin();
    io.shutdownNow();
    host.removeAllViews();
  }

  /**
   * Each bridge is bound to the epoch and WebView of the page that created it.
   */
  private final class PageBridge {
    private final long epoch;
    private final WebView target;

    PageBridge(long epoch, WebView target) {
      this.epoch = epoch;
      this.target = target;
    }

    @android.webkit.JavascriptInterface
    public void runLua(String script) {
      // Empty or over-65536-character scripts are dropped before posting; on main the page must
      // still be current and its current URL on the configured origin.
      if (script == null || script.isEmpty() || script.length() > 65536) return;
      main.post(() -> {
        if (!currentPage(epoch, target)) return;
        String url = target.getUrl();
        if (url == null || !sameOrigin(url)) return;
        listener.runLua(script);
      });
    }
  }
}
