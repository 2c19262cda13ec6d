/*
 * Start example: plays the Unity game's part and no more. It starts the stand-in servers,
 * launches ValroVanSdkUnityActivity under Robolectric, prints every message the game receives
 * through UnityPlayer.UnitySendMessage, and reads typed commands (type "help") that call
 * ValroVanSdkBridge. Where a player would touch the screen it acts as the page or view would:
 * the login page's AccountNative calls, the floating ball, the player page's LyjNative.runLua.
 */
package com.calraro.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.valrovan.unityplugins.ValroVanSdkBridge;
import com.valrovan.unityplugins.ValroVanSdkUnityActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private static final String HELP = String.join("\n",
            "init [json] | push | uuid | login | logout | pay [json] | exit | emulator | root | back",
            "invoke <id> [json]      valrovanInvokeMethod, e.g. invoke shopCatalog",
            "page login <user> <password> | page register | page retry | page cancel",
            "ball tap | ball menu <0 player centre|1 wallet top-up|2 switch account> | ball drag <dx> <dy>",
            "lua <script>            the player page calls LyjNative.runLua",
            "voicestate              print voice-state.json",
            "gameserver stop|start   take the game stand-in off or back on the network",
            "gameserver hold|release hold new orders undelivered, or deliver them again",
            "restart                 destroy the activity and launch it again",
            "wait <seconds> | destroy | quit");

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(GameExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        StandInServers servers = new StandInServers().start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        UnityPlayer.receiver = (object, method, message) -> System.out.println("[game] " + object + "." + method + " " + message);
        ActivityController<ValroVanSdkUnityActivity> controller = launch();
        ValroVanSdkUnityActivity activity = controller.get();
        System.out.println("Security started; account " + StandInServers.USERNAME + " / " + StandInServers.PASSWORD
                + ". Type help.");
        String seen = "";
        try {
            while (true) {
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                settle(1);
                seen = showScreen(activity, seen);
                if (line == null || line.trim().isEmpty()) continue;
                System.out.println("> " + line);
                String[] words = line.trim().split("\\s+", 3);
                try {
                    if (words[0].equals("quit")) break;
                    if (words[0].equals("destroy") || words[0].equals("restart")) {
                        controller.pause().stop().destroy();
                        if (words[0].equals("destroy")) break;
                        controller = launch();
                        activity = controller.get();
                    }
                    command(activity, servers, words, line.trim());
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                settle(10);
            }
        } finally {
            servers.stop();
        }
    }

    /** Launches the activity as the system would, with the microphone granted and playable media. */
    public static ActivityController<ValroVanSdkUnityActivity> launch() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Robolectric.buildActivity(ValroVanSdkUnityActivity.class).setup();
    }

    private static void command(ValroVanSdkUnityActivity activity, StandInServers servers, String[] words, String line)
            throws Exception {
        String rest = words.length > 1 ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (words[0]) {
            case "help": System.out.println(HELP); break;
            case "restart": break;
            case "init": ValroVanSdkBridge.init(rest.isEmpty() ? "{}" : rest); break;
            case "push": ValroVanSdkBridge.getPushToken(); break;
            case "uuid": System.out.println("uuid " + ValroVanSdkBridge.getUuid()); break;
            case "login": ValroVanSdkBridge.login(); settle(2); pageLoaded(activity); break;
            case "logout": ValroVanSdkBridge.logout(); break;
            case "pay": ValroVanSdkBridge.pay(rest); break;
            case "exit": ValroVanSdkBridge.exit(); break;
            case "emulator": System.out.println("isEmulator " + ValroVanSdkBridge.isEmulator()); break;
            case "root": System.out.println("isRoot " + ValroVanSdkBridge.isRoot()); break;
            case "back": activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); break;
            case "invoke": ValroVanSdkBridge.valrovanInvokeMethod(words[1], words.length > 2 ? words[2] : "{}"); break;
            case "voicestate": System.out.println(new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null),
                    "voice-state.json").toPath()), StandardCharsets.UTF_8)); break;
            case "gameserver":
                if (words[1].equals("stop")) servers.stopGame();
                else if (words[1].equals("start")) servers.startGame();
                else servers.holdDelivery = words[1].equals("hold");
                break;
            case "wait": settle((int) (Double.parseDouble(words[1]) * 20)); break;
            case "page": page(activity, words[1], words.length > 2 ? words[2] : ""); break;
            case "lua": bridge(webView(activity, "LyjNative"), "LyjNative", "runLua", rest); break;
            case "ball": ball(activity, words[1], words.length > 2 ? words[2] : ""); break;
            default: System.out.println("unknown command; type help");
        }
    }

    /** The login page acting on its own: its buttons call AccountNative. */
    public static void page(ValroVanSdkUnityActivity activity, String action, String args) throws Exception {
        WebView login = webView(activity, "AccountNative");
        switch (action) {
            case "login":
                String[] fields = (args + " ").split(" ", 2);
                bridge(login, "AccountNative", "login", "{\"username\":\"" + fields[0] + "\",\"password\":\""
                        + fields[1].trim() + "\"}");
                break;
            case "register": bridge(login, "AccountNative", "register"); break;
            case "retry": bridge(login, "AccountNative", "retrySaved"); break;
            default: bridge(login, "AccountNative", "cancel");
        }
    }

    /** The floating ball under a finger. */
    public static void ball(ValroVanSdkUnityActivity activity, String action, String args) {
        View ball = ball(activity);
        if (ball == null || ball.getVisibility() != View.VISIBLE) throw new IllegalStateException("no floating ball");
        if (action.equals("tap")) {
            ball.performClick();
        } else if (action.equals("menu")) {
            ball.performLongClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(Integer.parseInt(args.trim()));
        } else {
            String[] delta = args.trim().split("\\s+");
            float x = ball.getX() + 10, y = ball.getY() + 10;
            long time = SystemClock.uptimeMillis();
            ball.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            ball.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE,
                    x + Float.parseFloat(delta[0]), y + Float.parseFloat(delta[1]), 0));
            ball.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP,
                    x + Float.parseFloat(delta[0]), y + Float.parseFloat(delta[1]), 0));
            System.out.println("ball at " + ball.getX() + "," + ball.getY());
        }
    }

    /** The WebView has finished loading its page, as a real one reports after loadUrl. */
    public static void pageLoaded(ValroVanSdkUnityActivity activity) {
        WebView login = webView(activity, "AccountNative");
        if (login != null) shadowOf(login).getWebViewClient().onPageFinished(login, shadowOf(login).getLastLoadedUrl());
    }

    /** Runs the main looper for about n * 50 ms of wall and looper time. */
    public static void settle(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    public static WebView webView(ValroVanSdkUnityActivity activity, String bridgeName) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface(bridgeName) != null)
                return (WebView) view;
        }
        return null;
    }

    public static TextView ball(ValroVanSdkUnityActivity activity) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView && "账号".contentEquals(((TextView) view).getText())) return (TextView) view;
        }
        return null;
    }

    /** Calls a page's JavaScript bridge method as the page's script would. */
    public static void bridge(WebView view, String name, String method, String... args) throws Exception {
        if (view == null) throw new IllegalStateException("no page with " + name);
        Object bridge = shadowOf(view).getJavascriptInterface(name);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method target = bridge.getClass().getMethod(method, types);
        target.setAccessible(true);
        target.invoke(bridge, (Object[]) args);
    }

    private static List<View> views(View root, List<View> out) {
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), out);
        }
        return out;
    }

    /** Prints what changed on screen: the login page's status, the player page's address and panel. */
    private static String showScreen(ValroVanSdkUnityActivity activity, String seen) {
        StringBuilder now = new StringBuilder();
        WebView login = webView(activity, "AccountNative");
        if (login != null) now.append("[login page] ").append(shadowOf(login).getLastEvaluatedJavascript()).append('\n');
        WebView player = webView(activity, "LyjNative");
        if (player != null) {
            now.append("[player centre] ").append(shadowOf(player).getLastLoadedUrl());
            for (View view : views((View) player.getParent(), new ArrayList<>())) {
                if (view instanceof TextView && view.isShown() && !(view instanceof android.widget.Button))
                    now.append(" ").append(((TextView) view).getText());
            }
            now.append('\n');
        }
        TextView ball = ball(activity);
        if (ball != null && ball.getVisibility() == View.VISIBLE) now.append("[floating ball shown]\n");
        if (!now.toString().equals(seen)) System.out.print(now);
        return now.toString();
    }
}
