package com.calraro.selfhost;

import static com.calraro.standin.GameExample.ball;
import static com.calraro.standin.GameExample.bridge;
import static com.calraro.standin.GameExample.launch;
import static com.calraro.standin.GameExample.page;
import static com.calraro.standin.GameExample.pageLoaded;
import static com.calraro.standin.GameExample.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.calraro.standin.StandInServers;
import com.unity3d.player.UnityPlayer;
import com.valrovan.unityplugins.ValroVanSdkBridge;
import com.valrovan.unityplugins.ValroVanSdkUnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** One test per job in JOBS.md, started the way the program starts, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
    private StandInServers servers;
    private ActivityController<ValroVanSdkUnityActivity> controller;
    private ValroVanSdkUnityActivity activity;

    @Before
    public void start() throws Exception {
        servers = new StandInServers().start();
        UnityPlayer.receiver = (object, method, message) -> {
            assertEquals(ValroVanSdkBridge.GAME_OBJ_NAME + "." + ValroVanSdkBridge.CALLBACK_FUNC, object + "." + method);
            messages.add(Json.object(message));
        };
    }

    @After
    public void stop() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        servers.stop();
    }

    private void open() {
        controller = launch();
        activity = controller.get();
    }

    private void restart() {
        controller.pause().stop().destroy();
        open();
    }

    /** Runs the main looper until a message to the game matches, and returns it. */
    private Map<String, Object> await(Predicate<Map<String, Object>> match) throws Exception {
        for (int i = 0; i < 400; i++) {
            for (Map<String, Object> message : messages) {
                if (match.test(message)) {
                    messages.remove(message);
                    return message;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        throw new AssertionError("no such message; got " + messages);
    }

    private Map<String, Object> await(String action, String result) throws Exception {
        return await(m -> action.equals(m.get("action_code")) && result.equals(m.get("result_code")));
    }

    private Map<String, Object> answer(String id) throws Exception {
        return await(m -> id.equals(m.get("campat_callback_key")));
    }

    private String failure(String id) throws Exception {
        return (String) await(m -> "-1".equals(m.get("result_code"))
                && String.valueOf(m.get("error_msg")).startsWith(id + ":")).get("error_msg");
    }

    private void idle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private Map<String, Object> login() throws Exception {
        ValroVanSdkBridge.login();
        idle();
        pageLoaded(activity);
        page(activity, "login", "player1 secret123");
        return await(ValroVanSdkBridge.LOGIN, "0");
    }

    private String pageStatus() {
        return shadowOf(webView(activity, "AccountNative")).getLastEvaluatedJavascript();
    }

    private String playerUrl() throws Exception {
        idle();
        return shadowOf(webView(activity, "LyjNative")).getLastLoadedUrl();
    }

    private File file(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void launchLoadsSavedIdentityAndPreparesStorage() throws Exception {
        PatchStore.atomicWrite(file("account-center/sdk-session.json"),
                "{\"accountId\":\"acc_player1\",\"username\":\"player1\",\"token\":\"t1\"}".getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals(View.VISIBLE, ball(activity).getVisibility());
        assertEquals("builtin", Json.object(answer("patchBoot").get("p_callback")).get("generation"));
        File storage = activity.getExternalFilesDir(null);
        assertTrue(new File(storage, "PrivateClient/apk-baseline.json").isFile());
        assertTrue(new File(storage, "PrivateClient/patches/boot.json").isFile());
    }

    @Test
    public void initAnswersInit() throws Exception {
        open();
        ValroVanSdkBridge.init("{}");
        await(ValroVanSdkBridge.INIT, "0");
    }

    @Test
    public void pushTokenAnswersFailure() throws Exception {
        open();
        ValroVanSdkBridge.getPushToken();
        await(ValroVanSdkBridge.PUSH, "-1");
    }

    @Test
    public void uuidStaysAcrossCallsAndRestarts() throws Exception {
        open();
        String uuid = ValroVanSdkBridge.getUuid();
        assertEquals(uuid, ValroVanSdkBridge.getUuid());
        restart();
        assertEquals(uuid, ValroVanSdkBridge.getUuid());
    }

    @Test
    public void loginThroughPageAdmitsCredentials() throws Exception {
        open();
        ValroVanSdkBridge.login();
        idle();
        pageLoaded(activity);
        WebView login = webView(activity, "AccountNative");
        for (String name : new String[] {"login.html", "login.css", "login.js", "login-panel-v2.png", "login-button-v2.png", "x.html"}) {
            WebResourceResponse served = shadowOf(login).getWebViewClient().shouldInterceptRequest(login,
                    "https://calraro-account.local/" + name);
            assertEquals(name, !name.equals("x.html"), served.getData().available() > 0);
        }
        page(activity, "login", " ");
        idle();
        assertTrue(pageStatus().contains("请填写有效账号和密码"));
        page(activity, "login", "player1 wrong");
        idle();
        assertTrue(pageStatus().contains("账号或密码错误"));
        page(activity, "login", "player1 secret123");
        Map<String, Object> admitted = await(ValroVanSdkBridge.LOGIN, "0");
        assertEquals("g_player1", admitted.get("account"));
        for (String key : new String[] {"token", "signKey10000", "signKey10004"}) assertFalse(Json.string(admitted, key).isEmpty());
        assertEquals("acc_player1", Json.object(read(file("account-center/sdk-session.json"))).get("accountId"));
        assertNull(webView(activity, "AccountNative"));
        assertEquals(View.VISIBLE, ball(activity).getVisibility());
    }

    @Test
    public void savedIdentityRestoresByExchangeAndRetries() throws Exception {
        open();
        login();
        restart();
        servers.stopGame();
        ValroVanSdkBridge.login();
        idle();
        pageLoaded(activity);
        idle();
        assertTrue(pageStatus().contains("\"saved\":true"));
        servers.startGame();
        page(activity, "retry", "");
        assertEquals("g_player1", await(ValroVanSdkBridge.LOGIN, "0").get("account"));
    }

    @Test
    public void registerOpensPlayerCentreWithExpiredCookie() throws Exception {
        open();
        ValroVanSdkBridge.login();
        idle();
        page(activity, "register", "");
        assertEquals("http://127.0.0.1:38401/player", playerUrl());
        String cookie = CookieManager.getInstance().getCookie("http://127.0.0.1:38401");
        assertTrue(cookie == null || !cookie.matches("(?s).*lyj_player_session=[A-Za-z0-9_-].*"));
    }

    @Test
    public void cancelTellsTheGame() throws Exception {
        open();
        ValroVanSdkBridge.login();
        idle();
        page(activity, "cancel", "");
        assertEquals("登录已取消", await(ValroVanSdkBridge.LOGIN, "-1").get("error_msg"));
        assertNull(webView(activity, "AccountNative"));
    }

    @Test
    public void floatingBallOpensCentreTopUpAndSwitchesAccount() throws Exception {
        open();
        login();
        ball(activity, "tap", "");
        assertEquals("http://127.0.0.1:38401/player", playerUrl());
        String cookie = CookieManager.getInstance().getCookie("http://127.0.0.1:38401");
        assertEquals("acc_player1", servers.sessionOf(cookie).get("accountId"));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ball(activity, "menu", "1");
        assertEquals("http://127.0.0.1:38401/player?topup=1", playerUrl());
        ValroVanSdkBridge.valrovanInvokeMethod("shopPurchase", "{\"roleId\":\"1001\",\"productId\":\"1009\"}");
        assertEquals("shopPurchase: PRODUCT_NOT_FOUND: 购买被拒绝，请核对订单（PRODUCT_NOT_FOUND）。", failure("shopPurchase"));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        ball(activity, "drag", "-200 0");
        assertFalse(activity.getSharedPreferences("account-center-position", 0).getBoolean("right", true));
        ball(activity, "menu", "2");
        await(ValroVanSdkBridge.LOGOUT, "0");
    }

    @Test
    public void playerPageRunLuaReachesGame() throws Exception {
        open();
        login();
        ball(activity, "tap", "");
        playerUrl();
        WebView player = webView(activity, "LyjNative");
        bridge(player, "LyjNative", "runLua", "print(1)");
        assertEquals("print(1)", answer("runLua").get("p_callback"));
        WebResourceRequest frame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("http://127.0.0.1:38402/frame.html") : false);
        assertNotNull(shadowOf(player).getWebViewClient().shouldInterceptRequest(player, frame));
    }

    @Test
    public void logoutClearsIdentityRemotelyAndTellsGame() throws Exception {
        open();
        login();
        String token = Json.string(Json.object(read(file("account-center/sdk-session.json"))), "token");
        ValroVanSdkBridge.logout();
        await(ValroVanSdkBridge.LOGOUT, "0");
        idle();
        assertEquals("{}", read(file("account-center/sdk-session.json")));
        assertEquals(View.GONE, ball(activity).getVisibility());
        Map<String, Object> identity = Json.map();
        identity.put("accountId", "acc_player1");
        identity.put("username", "player1");
        identity.put("token", token);
        try {
            new AccountCenterSession(new AccountCenterHttp("http://127.0.0.1:38401", "http://127.0.0.1:38402")).exchange(identity);
            throw new AssertionError("revoked token exchanged");
        } catch (AccountCenterHttp.Failure failure) {
            assertTrue(failure.invalidIdentity);
        }
    }

    @Test
    public void payAnswersUnsupported() throws Exception {
        open();
        ValroVanSdkBridge.pay("{}");
        await(ValroVanSdkBridge.PAY, "-1");
    }

    @Test
    public void shopPurchaseSettlesRejectsAndResumes() throws Exception {
        open();
        login();
        ValroVanSdkBridge.valrovanInvokeMethod("shopPurchase", "{\"roleId\":\"1001\",\"productId\":\"1003\"}");
        assertEquals("settled", Json.object(answer("shopPurchase").get("p_callback")).get("status"));
        assertEquals(900L, (long) servers.wallets.get("g_player1"));
        ValroVanSdkBridge.valrovanInvokeMethod("shopPurchase", "{\"roleId\":\"1001\",\"productId\":\"1002\"}");
        assertTrue(failure("shopPurchase").startsWith("shopPurchase: insufficient-wallet"));
        assertEquals("http://127.0.0.1:38401/player?topup=1", playerUrl());
        ValroVanSdkBridge.valrovanInvokeMethod("shopPurchase", "{\"roleId\":\"1001\",\"productId\":\"1009\"}");
        assertEquals("shopPurchase: PRODUCT_NOT_FOUND: 购买被拒绝，请核对订单（PRODUCT_NOT_FOUND）。", failure("shopPurchase"));
        servers.holdDelivery = true;
        String selection = "{\"roleId\":\"1001\",\"productId\":\"group:0:1003,1003\",\"productIds\":[1003,1003]}";
        ValroVanSdkBridge.valrovanInvokeMethod("shopPurchase", selection);
        assertTrue(failure("shopPurchase").startsWith("shopPurchase: order-pending"));
        File[] pending = file("account-center/pending-orders").listFiles(f -> {
            try {
                return !read(f).equals("{}");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(1, pending.length);
        servers.holdDelivery = false;
        ValroVanSdkBridge.valrovanInvokeMethod("shopPurchase", selection);
        answer("shopPurchase");
        assertEquals("{}", read(pending[0]));
        assertEquals(700L, (long) servers.wallets.get("g_player1"));
    }

    @Test
    public void catalogReachesGame() throws Exception {
        open();
        ValroVanSdkBridge.valrovanInvokeMethod("shopCatalog", "{}");
        List<?> products = (List<?>) Json.object(answer("shopCatalog").get("p_callback")).get("data");
        assertEquals(3, products.size());
    }

    @Test
    public void roleContextIsKeptForTheSignedInAccountAndSentWithTheCookie() throws Exception {
        open();
        login();
        ValroVanSdkBridge.valrovanInvokeMethod("roleContext", "{\"account\":\"other\",\"serverId\":\"3\",\"roleId\":\"77\"}");
        assertTrue(Json.object(answer("roleContext").get("p_callback")).isEmpty());
        ValroVanSdkBridge.valrovanInvokeMethod("roleContext", "{\"account\":\"g_player1\",\"serverId\":\"3\",\"roleId\":\"77\"}");
        assertEquals("77", Json.object(answer("roleContext").get("p_callback")).get("roleId"));
        ball(activity, "tap", "");
        playerUrl();
        Map<String, Object> session = servers.sessionOf(CookieManager.getInstance().getCookie("http://127.0.0.1:38401"));
        assertEquals("3", session.get("serverId"));
        assertEquals("77", session.get("roleId"));
    }

    @Test
    public void voiceRecordsUploadsAndPlays() throws Exception {
        open();
        login();
        File state = new File(activity.getExternalFilesDir(null), "voice-state.json");
        ValroVanSdkBridge.valrovanInvokeMethod("chat.voiceStart", "{}");
        idle();
        ValroVanSdkBridge.valrovanInvokeMethod("chat.voiceStop", "{\"upload\":true,\"role\":1001}");
        Map<String, Object> uploaded = null;
        for (int i = 0; i < 100 && (uploaded == null || !"uploaded".equals(uploaded.get("state"))); i++) {
            Thread.sleep(100);
            uploaded = state.isFile() ? Json.object(read(state)) : null;
        }
        String id = Json.string(Json.object(uploaded.get("file")), "id");
        servers.holdVoice = true;
        ValroVanSdkBridge.valrovanInvokeMethod("chat.voicePlay", "{\"file\":\"" + id + "\",\"role\":1001}");
        ValroVanSdkBridge.valrovanInvokeMethod("chat.voiceStart", "{}");
        idle();
        ValroVanSdkBridge.valrovanInvokeMethod("chat.voiceStop", "{\"upload\":false}");
        servers.holdVoice = false;
        assertEquals("cancelled", Json.object(read(state)).get("state"));
        ValroVanSdkBridge.valrovanInvokeMethod("chat.voicePlay", "{\"file\":\"" + id + "\",\"role\":1001}");
        for (int i = 0; i < 100 && !read(state).contains("playing"); i++) Thread.sleep(100);
        assertTrue(new File(activity.getExternalFilesDir(null), "voice-cache/" + id).isFile());
        ValroVanSdkBridge.valrovanInvokeMethod("chat.voiceStopPlay", "{}");
        assertEquals("played", Json.object(read(state)).get("state"));
    }

    @Test
    public void patchesInstallBootAndFallBack() throws Exception {
        open();
        answer("patchBoot");
        ValroVanSdkBridge.valrovanInvokeMethod("patchInstall", "{}");
        assertEquals("ready-next-boot", Json.object(answer("patchInstall").get("p_callback")).get("status"));
        ValroVanSdkBridge.valrovanInvokeMethod("patchBeginBoot", "{}");
        assertEquals("p5-0001", Json.object(answer("patchBeginBoot").get("p_callback")).get("generation"));
        ValroVanSdkBridge.valrovanInvokeMethod("patchRead", "{\"module\":\"ui.menu\"}");
        assertEquals("return { title = 'patched menu' }\n", Json.object(answer("patchRead").get("p_callback")).get("source"));
        ValroVanSdkBridge.valrovanInvokeMethod("patchBootSuccess", "{}");
        answer("patchBootSuccess");
        ValroVanSdkBridge.valrovanInvokeMethod("patchResume", "{}");
        answer("patchResume");
        ValroVanSdkBridge.valrovanInvokeMethod("patchBootFailure", "{}");
        answer("patchBootFailure");
        ValroVanSdkBridge.valrovanInvokeMethod("patchRead", "{\"module\":\"main\"}");
        assertNull(Json.object(answer("patchRead").get("p_callback")).get("source"));
        ValroVanSdkBridge.valrovanInvokeMethod("patchInstall", "{}");
        assertTrue(failure("patchInstall").contains("quarantined"));
        ValroVanSdkBridge.valrovanInvokeMethod("nothing", "{}");
        assertTrue(failure("nothing").contains("未知方法"));
    }

    @Test
    public void backClosesOverlayFirstThenAnswersGame() throws Exception {
        open();
        ValroVanSdkBridge.login();
        idle();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(ValroVanSdkBridge.LOGIN, "-1");
        assertTrue(messages.stream().noneMatch(m -> ValroVanSdkBridge.BACK.equals(m.get("action_code"))));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(ValroVanSdkBridge.BACK, "0");
    }

    @Test
    public void exitAnswersExit() throws Exception {
        open();
        ValroVanSdkBridge.exit();
        assertEquals(1L, await(ValroVanSdkBridge.EXIT, "0").get("exit_type"));
    }

    @Test
    public void emulatorAndRootChecksReadTheDevice() {
        open();
        assertFalse(ValroVanSdkBridge.isEmulator());
        assertFalse(ValroVanSdkBridge.isRoot());
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15/AE3A/1:userdebug/dev-keys");
        ShadowBuild.setTags("test-keys");
        assertTrue(ValroVanSdkBridge.isEmulator());
        assertTrue(ValroVanSdkBridge.isRoot());
    }

    @Test
    public void destroyDetachesOverlayAndPayment() throws Exception {
        open();
        login();
        controller.pause().stop().destroy();
        assertNull(ball(activity));
        assertFalse(SelfHostBridge.consumeBack());
        ValroVanSdkBridge.valrovanInvokeMethod("shopPurchase", "{\"roleId\":\"1001\",\"productId\":\"1003\"}");
        failure("shopPurchase");
    }
}
