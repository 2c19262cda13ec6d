/*
 * Turns an exception from an account-center login step into the message shown to the user. HTTP
 * failures and the login input-validation message pass through unchanged; every other exception
 * gets a fixed message for its phase with a bracketed error code.
 */
package com.calraro.selfhost;

final class AccountCenterOverlayErrors {
    enum Phase {LOGIN, EXCHANGE, SAVE, ADMIT, WEB_SESSION}

    private AccountCenterOverlayErrors() {
    }

    static String message(Exception exception, Phase phase) {
        if (exception instanceof AccountCenterHttp.Failure) {
            return exception.getMessage();
        }
        if (phase == Phase.LOGIN && exception instanceof IllegalArgumentException
                && "请填写有效账号和密码".equals(exception.getMessage())) {
            return "请填写有效账号和密码";
        }
        switch (phase) {
            case EXCHANGE:
                return "游戏登录凭据响应异常，请重试或联系管理员 [AC-EXCHANGE-RESPONSE]";
            case SAVE:
                return "本机账号信息保存失败，请检查存储空间后重试 [AC-SAVE]";
            case ADMIT:
                return "游戏登录接入失败，请重试或联系管理员 [AC-ADMIT]";
            case WEB_SESSION:
                return "玩家中心会话响应异常，请重试或联系管理员 [AC-WEB-RESPONSE]";
            // LOGIN and any phase without its own case share this message.
            case LOGIN:
            default:
                return "账号服务响应异常，请重试或联系管理员 [AC-LOGIN-RESPONSE]";
        }
    }
}
