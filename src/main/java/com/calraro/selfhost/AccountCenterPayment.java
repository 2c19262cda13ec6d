/*
 * Runs a shop purchase as a chain of steps that hand off between a single background executor and
 * the main looper: validate the request, quote it, create an order, save it, submit it, then poll
 * its status until it settles, is rejected or stays unconfirmed. Each in-progress order is stored
 * in a file keyed by account and selection, so a later purchase of the same selection resumes that
 * order instead of quoting a new one. Every callback checks an epoch so that work from an older
 * attempt, a changed identity or a destroyed instance is dropped.
 */
package com.calraro.selfhost;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AccountCenterPayment {
    /**
     * credentials() must supply non-empty "account" and "token"; exactly one of settled() or
     * failed() ends each started attempt, and wallet() follows failed() only on an
     * insufficient-balance rejection.
     */
    public interface Listener {
        Map<String, Object> credentials();

        void settled();

        void wallet();

        void failed(String reason);

        default void failed(String reason, String diagnostic) { failed(reason); }
    }

    /**
     * Older single-file store, moved into pendingDirectory by migrateLegacyPending before any
     * pending order is read.
     */
    private final File legacyPendingFile;
    private final File pendingDirectory;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final AccountCenterHttp http;
    private final Listener listener;
    private final Activity activity;
    /**
     * Blocks a second purchase while one is running; it is written from the calling thread and
     * from main-looper callbacks, and cleared by failure(), settlement or identityChanged().
     */
    private boolean busy;
    /**
     * Latest attempt number; an Attempt whose own epoch no longer matches is treated as stale by
     * current().
     */
    private volatile long epoch;
    private volatile boolean destroyed;

    private final class Attempt {
        /**
         * Field initializers run before the constructor body, so creating an Attempt immediately
         * makes every earlier Attempt stale.
         */
        final long epoch = ++AccountCenterPayment.this.epoch;
        final Map<String, Object> request;
        final Map<String, Object> identity;
        final File file;
        Map<String, Object> order;
        /**
         * Limits resubmission to one time, whether it is triggered by ORDER_NOT_FOUND or by a
         * receipt asking for recovery.
         */
        boolean recoveryUsed;
        // 最近一次服务端给出的拒绝原因，在订单待确认提示前一并显示
        String refusalMessage;

        Attempt(Map<String, Object> request, Map<String, Object> identity) {
            this.request = request;
            this.identity = identity;
            file = pendingFile(Json.string(identity, "account"), request);
        }
    }

    public AccountCenterPayment(Activity activity, String gameBase, String gameKey, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.http = new AccountCenterHttp(gameBase, gameKey);
        File directory = new File(activity.getFilesDir(), "account-center");
        legacyPendingFile = new File(directory, "pending-order.json");
        pendingDirectory = new File(directory, "pending-orders");
    }

    private File pendingFile(String account, Map<String, Object> request) {
        return new File(pendingDirectory,
                AccountCenterOrder.storageKey(account, request) + ".json");
    }

    public void purchase(String productJson) {
        // A second call while busy is ignored without calling the listener.
        if (destroyed || busy) return;
        Attempt item;
        try {
            Map<String, Object> request =
                    AccountCenterOrder.request(Json.object(productJson));
            Map<String, Object> identity = listener.credentials();
            // An empty account or token fails the same way as a product that cannot be parsed, and
            // no Attempt or epoch change is made.
            if (Json.string(identity, "account").isEmpty() || Json.string(identity, "token").isEmpty())
                throw new IllegalArgumentException();
            item = new Attempt(request, identity);
        } catch (Exception e) {
            listener.failed("invalid-product-or-role");
            return;
        }
        // busy is set only after validation, so an invalid product leaves the instance ready for
        // the next call.
        busy = true;
        io.execute(() -> {
            try {
                if (!current(item)) return;
                // The migration runs first so that an order saved by the legacy store is found
                // under its keyed file on this same run.
                migrateLegacyPending();
                item.order = readPending(item.file);
                if (item.order != null) {
                    // A saved order for another account or a different selection throws, which
                    // ends up as a catalog-unavailable failure rather than overwriting it.
                    if (!Json.string(item.order, "account").equals(Json.string(item.identity, "account"))
                            || !AccountCenterOrder.sameSelection(
                                    item.order, item.request))
                        throw new IllegalStateException();
                    // A saved order is never resubmitted straight away; its status is queried
                    // first, starting at poll count 0.
                    main.post(() -> { if (current(item)) query(item, 0); });
                    return;
                }
                Map<String, Object> quote = http.game("/account/shop/quote",
                        authenticated(item.request, item.identity), null).data;
                Map<String, Object> checked = AccountCenterOrder.quote(item.request, quote);
                // The client order id is "lyj_" plus the 32 hex digits of a random UUID, with its
                // dashes removed.
                item.order = AccountCenterOrder.create(
                        item.request, checked,
                        Json.string(item.identity, "account"),
                        "lyj_" + UUID.randomUUID().toString().replace("-", ""));
                main.post(() -> { if (current(item)) submit(item); });
            } catch (Exception e) {
                main.post(() -> {
                    if (!current(item)) return;
                    // The server's Failure code is used as the reason when it is non-empty, so
                    // failureMessage can turn codes such as ACCOUNT_BANNED into text; anything
                    // else becomes catalog-unavailable.
                    if (e instanceof AccountCenterHttp.Failure) {
                        failure(!((AccountCenterHttp.Failure) e).code.isEmpty()
                                ? ((AccountCenterHttp.Failure) e).code : "catalog-unavailable");
                    } else failure("catalog-unavailable");
                });
            }
        });
    }

    /**
     * Reads at most 32 KB; a missing file or an empty JSON object means there is no pending order.
     */
    private Map<String, Object> readPending(File file) throws Exception {
        if (!file.exists()) return null;
        Map<String, Object> object;
        try (FileInputStream input = new FileInputStream(file)) {
            object = Json.object(PatchStore.utf8(PatchStore.read(input, 32 * 1024)));
        }
        // Settled and rejected orders are cleared by writing "{}" rather than deleting the file,
        // and this check makes that count as empty.
        return object.isEmpty() ? null : AccountCenterOrder.pending(object);
    }

    private void migrateLegacyPending() throws Exception {
        Map<String, Object> legacy = readPending(legacyPendingFile);
        if (legacy == null) return;
        File target = pendingFile(Json.string(legacy, "account"), legacy);
        Map<String, Object> existing = readPending(target);
        if (existing == null)
            PatchStore.atomicWrite(target, Json.write(legacy).getBytes(StandardCharsets.UTF_8));
        else if (!Json.write(existing).equals(Json.write(legacy)))
            throw new IllegalStateException("原单迁移冲突");
        // The legacy file is blanked only after the keyed copy exists; if the app stops between
        // the two writes, the next run finds identical contents and just blanks it.
        PatchStore.atomicWrite(legacyPendingFile, "{}".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies the body into a new map and then sets account and token, so the identity's values
     * override any keys of the same name in the body.
     */
    private static Map<String, Object> authenticated(
            Map<String, Object> body, Map<String, Object> identity) {
        Map<String, Object> payload = Json.map();
        payload.putAll(body);
        payload.put("account", Json.string(identity, "account"));
        payload.put("token", Json.string(identity, "token"));
        return payload;
    }

    private void submit(Attempt item) {
        io.execute(() -> {
            try {
                if (!current(item)) return;
                // The order is saved before it is sent, so if the request outcome is lost the next
                // purchase of the same selection resumes by querying this order.
                PatchStore.atomicWrite(item.file,
                        Json.write(item.order).getBytes(StandardCharsets.UTF_8));
                if (!current(item)) return;
                Map<String, Object> data = http.game("/account/shop/purchase",
                        authenticated(item.order, item.identity), null).data;
                main.post(() -> { if (current(item)) consume(item, data, 0); });
            } catch (Exception e) {
                main.post(() -> {
                    if (!current(item)) return;
                    if (e instanceof AccountCenterHttp.Failure)
                        item.refusalMessage = e.getMessage();
                    query(item, 0);
                });
            }
        });
    }

    private void query(Attempt item, int attempt) {
        io.execute(() -> {
            try {
                if (!current(item)) return;
                Map<String, Object> data = http.game("/account/shop/order",
                        authenticated(item.order, item.identity), null).data;
                main.post(() -> { if (current(item)) consume(item, data, attempt); });
            } catch (Exception e) {
                main.post(() -> {
                    if (!current(item)) return;
                    // Only one ORDER_NOT_FOUND leads to resubmission; a second one, or any other
                    // error, reports the order as pending.
                    if (e instanceof AccountCenterHttp.Failure
                            && "ORDER_NOT_FOUND".equals(((AccountCenterHttp.Failure) e).code)
                            && !item.recoveryUsed) recover(item);
                    else {
                        pendingFailure(item);
                    }
                });
            }
        });
    }

    private void consume(Attempt item, Map<String, Object> response, int attempt) {
        try {
            // The receipt may be nested under "receipt" or be the data object itself.
            Map<String, Object> data = Json.object(response.get("data"));
            Map<String, Object> receipt = data.get("receipt") instanceof Map
                    ? Json.object(data.get("receipt")) : data;
            // A receipt that does not match the stored order throws here and is reported through
            // pendingFailure; the saved file is kept.
            AccountCenterOrder.checkReceipt(item.order, receipt);
            // All three conditions must hold: response code 200, settled true, and status
            // "settled".
            if (Json.integer(response, "code") == 200 && Boolean.TRUE.equals(receipt.get("settled"))
                    && "settled".equals(receipt.get("status"))) {
                PatchStore.atomicWrite(item.file, "{}".getBytes(StandardCharsets.UTF_8));
                busy = false;
                listener.settled();
                return;
            }
            // The saved file is cleared, so a later purchase quotes and creates a new order.
            if ("rejected".equals(receipt.get("status")) || "refunded".equals(receipt.get("status"))) {
                PatchStore.atomicWrite(item.file, "{}".getBytes(StandardCharsets.UTF_8));
                boolean wallet = "INSUFFICIENT_BALANCE".equals(receipt.get("errorCode"));
                // 服务端给出 errorMessage 时直接显示，否则按 errorCode 生成提示
                String backendMsg = receipt.get("errorMessage") instanceof String
                        ? (String) receipt.get("errorMessage") : "";
                // A non-empty errorMessage from the server is shown as it is; otherwise the text
                // comes from errorCode, and a refunded status always selects the refund text.
                failure(wallet ? "insufficient-wallet" : "purchase-rejected",
                        backendMsg.isEmpty()
                                ? rejectionMessage(Json.string(receipt, "errorCode"),
                                        "refunded".equals(receipt.get("status")))
                                : backendMsg);
                if (wallet) listener.wallet();
                return;
            }
            // The second recovery request is ignored; the order is then polled like any other
            // unsettled order.
            if (!item.recoveryUsed && Boolean.TRUE.equals(receipt.get("recoveryRequired"))
                    && (Boolean.TRUE.equals(receipt.get("remotePaid"))
                            || "not_found".equals(receipt.get("remoteStatus")))) {
                recover(item);
                return;
            }
            // The latest server message is kept so that a final pending failure can show it.
            if (receipt.get("errorMessage") instanceof String
                    && !((String) receipt.get("errorMessage")).isEmpty())
                item.refusalMessage = (String) receipt.get("errorMessage");
            // Each poll is 1.5 s apart. After a submit (count 0) this allows queries 1 through 8,
            // about 12 s in total, before the order is reported as pending; an order resumed from
            // a file gets one extra query at count 0.
            if (attempt < 8) {
                main.postDelayed(() -> { if (current(item)) query(item, attempt + 1); }, 1500);
                return;
            }
            pendingFailure(item);
        } catch (Exception e) { pendingFailure(item); }
    }

    private void recover(Attempt item) {
        item.recoveryUsed = true;
        submit(item);
    }

    private void pendingFailure(Attempt item) {
        // Example: refusalMessage "limit" produces "limit", a newline, then the pending text.
        String base = failureMessage("order-pending");
        // 有具体拒绝原因时，单独一行放在待确认提示之前
        String merged = item.refusalMessage == null || item.refusalMessage.isEmpty()
                ? base : item.refusalMessage + "\n" + base;
        failure("order-pending", merged);
    }

    private void failure(String reason) {
        failure(reason, failureMessage(reason));
    }

    /**
     * busy is cleared before the listener runs, so the listener may start a new purchase
     * immediately.
     */
    private void failure(String reason, String message) {
        busy = false;
        listener.failed(reason, message);
    }

    /**
     * refundOnly takes priority over the code; an unknown code is put in the generic text, and an
     * empty code is replaced by a "no reason given" note.
     */
    private static String rejectionMessage(String code, boolean refundOnly) {
        if (refundOnly || "ORDER_REFUNDED".equals(code)) return "该订单已退款，不能再次交付，请重新选择商品。";
        if ("INSUFFICIENT_BALANCE".equals(code)) return "账户通票不足，请先到玩家中心充值通票。";
        if ("ACCOUNT_BANNED".equals(code)) return "当前账号已被封禁，无法购买。";
        if ("IDEMPOTENCY_CONFLICT".equals(code)) return "原订单与本次角色或商品不一致，请核对原订单。";
        if ("SESSION_EXPIRED".equals(code) || "INVALID_TOKEN".equals(code))
            return "登录身份已失效，请重新登录后购买。";
        return "购买被拒绝，请核对订单（" + (code.isEmpty() ? "未返回原因" : code) + "）。";
    }

    /**
     * Unrecognised reasons are passed on as server error codes, so "ACCOUNT_BANNED" gives the
     * banned text and "X" gives the generic text containing X.
     */
    private static String failureMessage(String reason) {
        if ("order-pending".equals(reason)) return "订单结果尚未确认，请稍后查询原订单。";
        if ("catalog-unavailable".equals(reason)) return "暂时无法确认商品信息，请稍后重试。";
        if ("invalid-product-or-role".equals(reason)) return "商品或角色信息无效，请进入当前角色后重新选择商品。";
        if ("insufficient-wallet".equals(reason)) return "账户通票不足，请先到玩家中心充值通票。";
        return rejectionMessage(reason, false);
    }

    /**
     * Also becomes false once the Activity is finishing, so no result is delivered to a closing
     * screen.
     */
    private boolean current(Attempt item) {
        return !destroyed && !activity.isFinishing() && item.epoch == epoch;
    }

    /**
     * Makes every in-flight attempt stale and allows a new purchase; a saved order file is left in
     * place.
     */
    public void identityChanged() { epoch++; busy = false; }

    public void destroy() {
        destroyed = true;
        identityChanged();
        // shutdownNow interrupts the running task and discards queued ones, so the executor cannot
        // be used after this.
        io.shutdownNow();
    }
}
