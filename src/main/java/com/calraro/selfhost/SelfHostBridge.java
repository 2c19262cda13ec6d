/*
 * Joins the game's calls to the self-hosted services. attach reads the shipped settings
 * (assets/selfhost.json), prepares the cache baseline and the patch boot in the game's storage,
 * builds the payment flow, and lays the account-centre overlay on the activity once the Unity
 * player has set its content. Every answer goes to the game through UnityPlayer.UnitySendMessage
 * as the JSON that ValroVanSdkBridge's keys describe; failures go through
 * ValroVanSdkBridge.unitySendErrorMessage. invoke is the game's generic channel: voice ids go to
 * SelfHostVoice, the others (README lists them) to the shop, role context and patch store, and
 * their results come back as COMPAT_CALLBACK answers keyed by the id.
 */
package com.calraro.selfhost;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.valrovan.unityplugins.ValroVanSdkBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SelfHostBridge {
    private static final String SETTINGS = "selfhost.json";
    private static final PatchStore.PathResolver RESOLVER = File::getCanonicalFile;
    /** Catalog and patch work runs here, one call at a time, off the game's thread. */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static final AccountCenterNativeContext ROLE = new AccountCenterNativeContext();
    private static Activity activity;
    private static Map<String, Object> settings;
    private static File storage;
    private static AccountCenterHttp http;
    private static AccountCenterOverlay overlay;
    private static AccountCenterPayment payment;
    private static PatchStore patches;
    /** Game credentials from the last admitted login; null while signed out. */
    private static volatile Map<String, Object> credentials;

    private SelfHostBridge() {
    }

    private static final AccountCenterOverlay.Listener OVERLAY = new AccountCenterOverlay.Listener() {
        @Override
        public void admit(Map<String, Object> roles) {
            credentials = roles;
            if (payment != null) payment.identityChanged();
            send(ValroVanSdkBridge.LOGIN, roles);
        }

        @Override
        public void completed() {
        }

        @Override
        public void cancelled() {
            refuse(ValroVanSdkBridge.LOGIN, 1, "登录已取消");
        }

        @Override
        public void logoutRequested() {
            logout();
        }

        @Override
        public void runLua(String script) {
            answer("runLua", script);
        }

        @Override
        public Map<String, Object> roleContext() {
            return ROLE.snapshot(account());
        }
    };

    private static final AccountCenterPayment.Listener PAYMENT = new AccountCenterPayment.Listener() {
        @Override
        public Map<String, Object> credentials() {
            Map<String, Object> identity = Json.map();
            Map<String, Object> current = credentials;
            if (current != null) {
                identity.put("account", current.get("account"));
                identity.put("token", current.get("token"));
            }
            return identity;
        }

        @Override
        public void settled() {
            Map<String, Object> result = Json.map();
            result.put("status", "settled");
            answer("shopPurchase", result);
        }

        @Override
        public void wallet() {
            if (overlay != null) overlay.openPlayer(true, false);
        }

        @Override
        public void failed(String reason) {
            failed(reason, reason);
        }

        @Override
        public void failed(String reason, String message) {
            refuse(ValroVanSdkBridge.COMPAT_CALLBACK, 2, "shopPurchase: " + reason + ": " + message);
        }
    };

    public static void attach(Activity host) {
        activity = host;
        try {
            settings = Json.object(PatchStore.utf8(PatchStore.read(host.getAssets().open(SETTINGS), 65536)));
            http = new AccountCenterHttp(Json.string(settings, "accountCenterBaseUrl"), gameBase());
        } catch (Exception e) {
            throw new IllegalStateException("settings " + SETTINGS + " unusable", e);
        }
        storage = host.getExternalFilesDir(null) != null ? host.getExternalFilesDir(null) : host.getFilesDir();
        payment = new AccountCenterPayment(host, gameBase(), gameBase(), PAYMENT);
        try {
            String profile = Json.string(settings, "patchProfile");
            String base = Json.string(settings, "patchBaseProfile");
            CacheBaseline.prepare(storage, profile, base, Json.string(settings, "coreSha256"), RESOLVER);
            List<String> modules = new ArrayList<>();
            for (Object module : (List<?>) settings.get("patchModules")) modules.add((String) module);
            patches = new PatchStore(new File(storage, "PrivateClient/patches"), profile, base,
                    Base64.getDecoder().decode(Json.string(settings, "patchPublicKey")),
                    new LinkedHashSet<>(modules), RESOLVER);
            answer("patchBoot", patches.beginBoot());
        } catch (Exception e) {
            refuse(ValroVanSdkBridge.COMPAT_CALLBACK, 2, "patchBoot: " + reason(e));
        }
        // The Unity player sets the activity's content after this call, so the overlay is laid on
        // top once onCreate has finished.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity == host && overlay == null && !host.isFinishing())
                overlay = new AccountCenterOverlay(host, settings, OVERLAY);
        });
    }

    public static void detach() {
        if (overlay != null) overlay.destroy();
        if (payment != null) payment.destroy();
        SelfHostVoice.close();
        overlay = null;
        payment = null;
        credentials = null;
        activity = null;
    }

    /** Lets the overlay close the player centre or the login screen first. */
    public static boolean consumeBack() {
        return overlay != null && overlay.back();
    }

    public static void back() {
        send(ValroVanSdkBridge.BACK, null);
    }

    public static void initSdk(String extendString) {
        send(ValroVanSdkBridge.INIT, null);
    }

    public static void unavailablePush() {
        refuse(ValroVanSdkBridge.PUSH, 1, "推送服务不可用");
    }

    public static synchronized String getUuid() {
        SharedPreferences preferences = activity.getSharedPreferences("selfhost", Activity.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public static void showAccountLogin() {
        if (overlay == null) refuse(ValroVanSdkBridge.LOGIN, 2, "账号中心未就绪");
        else overlay.showLogin();
    }

    public static void logout() {
        if (overlay != null) overlay.clearIdentity();
        credentials = null;
        if (payment != null) payment.identityChanged();
        send(ValroVanSdkBridge.LOGOUT, null);
    }

    public static void unsupportedPayment(String extendString) {
        refuse(ValroVanSdkBridge.PAY, 1, "不支持此支付方式，请在商城内购买");
    }

    public static void exit() {
        Map<String, Object> extra = Json.map();
        extra.put(ValroVanSdkBridge.EXIT_TYPE_KEY, ValroVanSdkBridge.EXIT_TYPE_GAME);
        send(ValroVanSdkBridge.EXIT, extra);
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.matches("goldfish|ranchu|vbox86")
                || Build.PRODUCT.matches("(sdk|google_sdk|sdk_gphone.*|vbox86p|emulator.*)")
                || Build.MANUFACTURER.contains("Genymotion");
    }

    public static boolean isRoot() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String path : new String[] {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
                "/system/app/Superuser.apk", "/data/local/bin/su", "/data/local/xbin/su"}) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    public static void invoke(String id, String ext) {
        try {
            if (id == null) throw new IllegalArgumentException("未知方法");
            if (id.matches(".*voice(Start|Stop|Cancel|Play|StopPlay)")) {
                Map<String, Object> session = credentials;
                SelfHostVoice.invoke(id, ext, activity, storage, new HttpTransport(), gameBase(),
                        Json.write(session == null ? Json.map() : session));
                return;
            }
            switch (id) {
                case "shopPurchase":
                    payment.purchase(ext);
                    return;
                case "roleContext":
                    ROLE.update(ext, account());
                    answer(id, OVERLAY.roleContext());
                    return;
                case "shopCatalog":
                case "patchInstall":
                case "patchBeginBoot":
                case "patchBootSuccess":
                case "patchBootFailure":
                case "patchResume":
                case "patchRead":
                    WORK.execute(() -> {
                        try {
                            answer(id, work(id, ext));
                        } catch (Exception e) {
                            refuse(ValroVanSdkBridge.COMPAT_CALLBACK, 2, id + ": " + reason(e));
                        }
                    });
                    return;
                default:
                    throw new IllegalArgumentException("未知方法");
            }
        } catch (Exception e) {
            refuse(ValroVanSdkBridge.COMPAT_CALLBACK, 2, id + ": " + reason(e));
        }
    }

    private static Object work(String id, String ext) throws Exception {
        if ("shopCatalog".equals(id)) return http.gameCatalog().data;
        if (patches == null) throw new IllegalStateException("补丁不可用");
        Map<String, Object> done = Json.map();
        done.put("ok", true);
        switch (id) {
            case "patchInstall":
                HttpTransport transport = new HttpTransport();
                String folder = "/patches/" + Json.string(settings, "patchProfile") + "/";
                byte[] manifest = transport.request("GET", HttpTransport.resolve(gameBase(), folder + "manifest.json"),
                        null, PatchStore.MAX_MANIFEST, null);
                byte[] signature = transport.request("GET", HttpTransport.resolve(gameBase(), folder + "manifest.sig"),
                        null, 1024, null);
                return patches.install(manifest, signature, (generation, path, size) -> transport.request("GET",
                        HttpTransport.resolve(gameBase(), folder + path), null, size, null));
            case "patchBeginBoot":
                return patches.beginBoot();
            case "patchBootSuccess":
                patches.markBootSuccess();
                return done;
            case "patchBootFailure":
                patches.reportBootFailure();
                return done;
            case "patchResume":
                patches.resumeCurrentBoot();
                return done;
            default:
                String module = Json.string(Json.object(ext), "module");
                Map<String, Object> read = Json.map();
                read.put("module", module);
                read.put("source", patches.readVerifiedLua(module));
                return read;
        }
    }

    private static String gameBase() {
        return Json.string(settings, "gameBaseUrl");
    }

    private static String account() {
        Map<String, Object> current = credentials;
        return current == null ? "" : Json.optional(current, "account", "");
    }

    private static String reason(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    private static void send(String action, Map<String, Object> extra) {
        Map<String, Object> message = Json.map();
        if (extra != null) message.putAll(extra);
        message.put(ValroVanSdkBridge.ACTION_CODE_KEY, action);
        message.put(ValroVanSdkBridge.RET_CODE_KEY, "0");
        UnityPlayer.UnitySendMessage(ValroVanSdkBridge.GAME_OBJ_NAME, ValroVanSdkBridge.CALLBACK_FUNC,
                Json.write(message));
    }

    /** COMPAT_CALLBACK answer: the id under COMPAT_CALLBACK_KEY, the result under P_CALLBACK. */
    private static void answer(String id, Object result) {
        Map<String, Object> extra = Json.map();
        extra.put(ValroVanSdkBridge.COMPAT_CALLBACK_KEY, id);
        extra.put(ValroVanSdkBridge.P_CALLBACK, result);
        send(ValroVanSdkBridge.COMPAT_CALLBACK, extra);
    }

    private static void refuse(String action, int code, String message) {
        ValroVanSdkBridge.unitySendErrorMessage(action, code, message);
    }
}
