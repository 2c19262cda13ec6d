/*
 * Static entry points forward game requests to SelfHostBridge, passing each extend string through
 * unchanged. scan and setRoleData do nothing. getUuid, isEmulator and isRoot return the bridge's
 * answers directly. The constants name the JSON keys, action codes and Unity callback target.
 * unitySendErrorMessage uses them to build an error payload and push it to the game object.
 */
package com.valrovan.unityplugins;

import com.calraro.selfhost.SelfHostBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ValroVanSdkBridge {

    // 数据KEY
    public static final String UUID_KEY = "uuid";
    public static final String ACTION_CODE_KEY = "action_code";
    public static final String RET_CODE_KEY = "result_code";
    public static final String SERVER_NAME_KEY = "server_name";
    public static final String ROLE_ID_KEY = "role_id";
    public static final String GOOD_NAME_KEY = "good_name";
    public static final String ROLE_LEVEL_KEY = "role_level";
    public static final String ROLE_NAME_KEY = "role_name";
    public static final String ACCOUNT_KEY = "account";
    public static final String UNION_ID_KEY = "union_id";
    public static final String SERVER_ID_KEY = "server_id";
    public static final String AMOUNT_KEY = "amount";
    public static final String ORDER_ID_KEY = "order_id";
    public static final String EXTENSION_KEY = "extension";
    public static final String TOKEN_KEY = "token";
    public static final String BALANCE_KEY = "balance";
    public static final String ERROR_CODE_KEY = "error_code";
    public static final String ERROR_MSG_KEY = "error_msg";
    public static final String EXIT_TYPE_KEY = "exit_type";
    public static final String VIP = "vip";
    public static final String CHANNEL = "channel";
    public static final String COLLECT_TYPE = "type";
    public static final String ROLE_CREATE_TIME = "role_create_time";
    public static final String SWORD = "sword";
    public static final String FLAG = "flag";
    /**
     * Receivers match on this literal value, not on the constant's name.
     */
    public static final String COMPAT_CALLBACK_KEY = "campat_callback_key";
    public static final String P_CALLBACK = "p_callback";

    // Tag
    public static final String PUSH_TOKEN = "push_token";

    // 方法号常量
    public static final String INIT = String.valueOf(1);
    /**
     * Action codes are the decimal strings of the numbers, so LOGIN is "2" and UUID is "16".
     */
    public static final String LOGIN = String.valueOf(2);
    public static final String LOGOUT = String.valueOf(3);
    public static final String PAY = String.valueOf(4);
    public static final String EXIT = String.valueOf(5);
    public static final String PUSH = String.valueOf(6);
    public static final String COMPAT_CALLBACK = String.valueOf(7);
    public static final String BACK = String.valueOf(8);
    public static final String UUID = String.valueOf(16);

    // 退出时，退出游戏
    public static final int EXIT_TYPE_GAME = 1;
    // 退出时，弹出渠道退出界面
    public static final int EXIT_TYPE_CHANNEL = 2;

    // 游戏对象名
    public static final String GAME_OBJ_NAME = "ValroVanSdkCallback";
    // 回调到游戏的方法名
    public static final String CALLBACK_FUNC = "onValroVanMessageCallback";

    public static void init(String extendString) {
        SelfHostBridge.initSdk(extendString);
    }

    public static void getPushToken() {
        // No token is fetched or returned here; the request is handed to
        // SelfHostBridge.unavailablePush.
        SelfHostBridge.unavailablePush();
    }

    /**
     * Does nothing; the argument is ignored.
     */
    public static void scan(String extendString) {
    }

    public static String getUuid() {
        return SelfHostBridge.getUuid();
    }

    public static void login() {
        SelfHostBridge.showAccountLogin();
    }

    /**
     * Does nothing; role data passed in is dropped.
     */
    public static void setRoleData(String extendString) {
    }

    public static void logout() {
        SelfHostBridge.logout();
    }

    public static void pay(String extendString) {
        // The raw order string is handed to SelfHostBridge.unsupportedPayment; no payment call is
        // made from this class.
        SelfHostBridge.unsupportedPayment(extendString);
    }

    public static void exit() {
        SelfHostBridge.exit();
    }

    public static boolean isEmulator() {
        return SelfHostBridge.isEmulator();
    }

    public static boolean isRoot() {
        return SelfHostBridge.isRoot();
    }

    public static void unitySendErrorMessage(String actionCode, int errorCode, String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ACTION_CODE_KEY, actionCode);
            // result_code is always the string "-1" here, while error_code carries the caller's
            // int.
            jsonObject.put(RET_CODE_KEY, "-1");
            jsonObject.put(ERROR_CODE_KEY, errorCode);
            jsonObject.put(ERROR_MSG_KEY, msg);
            // Sent only after every put succeeds; the target is the Unity object ValroVanSdkCallback,
            // method onValroVanMessageCallback.
            UnityPlayer.UnitySendMessage(GAME_OBJ_NAME, CALLBACK_FUNC, jsonObject.toString());
        } catch (JSONException e) {
            // A JSONException is only printed, so the game receives no message at all.
            e.printStackTrace();
        }
    }

    /**
     * Generic dispatch: the id and its argument go to SelfHostBridge.invoke without any checks.
     */
    public static void valrovanInvokeMethod(String id, String extendString) {
        SelfHostBridge.invoke(id, extendString);
    }
}
