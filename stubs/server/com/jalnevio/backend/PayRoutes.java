/*
 * Part of the backend stand-in (see BackendServer): endpoints for VIP time, balances, orders and
 * packages. Payment itself is a billing service that is not rebuilt: an order paid online (Alipay, WeChat,
 * a QR code) stays unpaid here. Only balance payments are the server's own work: it deducts the account's
 * system balance and applies what was bought.
 */
package com.jalnevio.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.jalnevio.backend.BackendServer.fail;
import static com.jalnevio.backend.BackendServer.list;
import static com.jalnevio.backend.BackendServer.ok;

final class PayRoutes {
    static final int STATUS_UNPAID = 1, STATUS_PAID = 2, STATUS_CANCELLED = 4;
    /** goodsType: 1 VIP time, 2 call-fee top-up, 3 data-cleaning traffic, 4 system balance top-up, 10 data package, 12 JXS data. */
    private static final Object[][] VIP = {{1, "月度会员", 98, 128, 30, false}, {2, "季度会员", 268, 384, 90, true},
            {3, "年度会员", 898, 1536, 365, true}, {4, "两年会员", 1598, 3072, 730, true}};
    private static final Object[][] CLEAN = {{11, "清洗1万条", 50, 10000}, {12, "清洗5万条", 200, 50000}};
    private static final Object[][] JXS = {{21, "精准数据月卡", "每月可获取精准企业数据", 299, 399}};
    private static final Object[][] GOODS = {{31, 50, 99, false}, {32, 200, 299, true}};

    private PayRoutes() {
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** An account's VIP end (yyyy-MM-dd), a 3-day free trial when the account is first seen (as MineRoutes keeps it). */
    static String expireDate(Account a) {
        if (a.data.getString("expireDate") == null) a.data.put("expireDate", LocalDate.now().plusDays(3).toString());
        return a.data.getString("expireDate");
    }

    static boolean hasExpired(Account a) {
        if (a.roleType == 1 || a.roleType == 4 || a.roleType == 5) return false;   // managers: permanent
        return LocalDate.parse(expireDate(a).substring(0, 10)).isBefore(LocalDate.now());
    }

    private static Object[] find(Object[][] table, int id) {
        for (Object[] row : table) if ((int) row[0] == id) return row;
        return null;
    }

    /** The price of what the order buys, or -1 when the goods are unknown. */
    private static int price(int goodsType, BackendServer.Request r) {
        int goodsId = r.getInt("goodsId", r.getInt("goods_id", 0));
        Object[] row = goodsType == 1 ? find(VIP, goodsId) : goodsType == 3 ? find(CLEAN, goodsId)
                : goodsType == 12 ? find(JXS, goodsId) : goodsType == 10 ? find(GOODS, goodsId) : null;
        if (row != null) return (int) row[goodsType == 12 ? 3 : 2];
        if (goodsType == 2 || goodsType == 4) return r.getInt("totalFee", -1);
        return -1;
    }

    /** Applies a paid order to the account it was bought for. */
    private static void apply(BackendServer s, JSONObject order) {
        Account target = s.accounts.get(order.getIntValue("targetUserId"));
        if (target == null) return;
        int type = order.getIntValue("goodsType");
        if (type == 1) {
            LocalDate from = hasExpired(target) ? LocalDate.now() : LocalDate.parse(expireDate(target).substring(0, 10));
            target.data.put("expireDate", from.plusDays((int) find(VIP, order.getIntValue("goodsId"))[4]).toString());
            target.data.put("vipIsBought", true);
        } else if (type == 2) {
            target.data.put("rechargeBalance", target.data.getIntValue("rechargeBalance") + order.getIntValue("totalFee"));
        } else if (type == 3) {
            target.data.put("cleanBalance", target.data.getIntValue("cleanBalance") + (int) find(CLEAN, order.getIntValue("goodsId"))[3]);
        } else if (type == 4) {
            target.data.put("systemBalance", target.data.getIntValue("systemBalance") + order.getIntValue("totalFee"));
        } else if (type == 10) {
            target.data.put("dataPackage", (int) find(GOODS, order.getIntValue("goodsId"))[1]);
        } else if (type == 12) {
            target.data.put("jxsEnabled", true);
        }
    }

    /** Creates an order; a balance payment is settled at once, an online one waits (unpaid here). */
    private static JSONObject order(BackendServer s, BackendServer.Request r, int goodsType, int payWay) {
        int price = price(goodsType, r);
        if (price <= 0) return fail(20000, "商品不存在！");
        Account target = s.accounts.get(r.getInt("targetUserId", r.account.id));
        if (target == null || TagSeatRoutes.org(target) != TagSeatRoutes.org(r.account)) return fail(20000, "坐席不存在！");
        JSONObject order = new JSONObject();
        int id = s.nextId();
        order.put("orderId", id);
        order.put("orderNumber", "NO" + System.currentTimeMillis() + id);
        order.put("userId", r.account.id);
        order.put("targetUserId", target.id);
        order.put("goodsType", goodsType);
        order.put("goodsId", r.getInt("goodsId", r.getInt("goods_id", 0)));
        order.put("totalFee", price);
        order.put("payWay", payWay);
        order.put("onlinePayWay", r.getInt("onlinePayWay", 0));
        order.put("onlinePaymentFee", 0);
        order.put("createTime", now());
        order.put("content", goodsType == 1 ? "会员续费 " + target.name : goodsType == 2 ? "账户充值" : goodsType == 3 ? "数据清洗流量"
                : goodsType == 4 ? "系统余额充值" : "数据套餐");
        order.put("payStatus", STATUS_UNPAID);
        if (payWay == 4) {
            if (goodsType == 4) return fail(20000, "系统余额不能用系统余额充值！");
            Account payer = r.account;
            int complimentary = Math.min(payer.data.getIntValue("complimentaryBalance"), price);
            int system = Math.min(payer.data.getIntValue("systemBalance"), price - complimentary);
            int online = price - complimentary - system;
            if (online > 0) {
                if (order.getIntValue("onlinePayWay") == 0) return fail(20000, "系统余额不足！");
                order.put("onlinePaymentFee", online);   // the rest waits for the online payment
            } else {
                payer.data.put("complimentaryBalance", payer.data.getIntValue("complimentaryBalance") - complimentary);
                payer.data.put("systemBalance", payer.data.getIntValue("systemBalance") - system);
                order.put("payStatus", STATUS_PAID);
                apply(s, order);
            }
        }
        s.store.put("orders", id, order);
        return order;
    }

    /** The online payment parameters of an order (what the payment apps would be handed). */
    private static void onlineParams(BackendServer s, JSONObject order, JSONObject result) {
        String number = order.getString("orderNumber");
        String base = System.getProperty("mvc.server.new", "");
        // Alipay's app payment expects an order string signed by the merchant and carrying its app
        // id; this one holds only the trade number and amount, with no app id and no signature.
        result.put("alipayPayParams", "out_trade_no=" + number + "&total_amount=" + order.getIntValue("totalFee"));
        result.put("alipayCodeUrl", base + "pay/" + number);
        result.put("wechatPayCodeUrl", base + "pay/" + number);
        // WeChat's app payment needs the merchant's app id and partner id, a prepay id issued by
        // WeChat's order API, and a signature over these fields. Here the ids and the sign are
        // empty and the prepay id is just the order number, so only the package value "Sign=WXPay"
        // matches what WeChat expects.
        result.put("wechatPayAppId", "");
        result.put("wechatPayPartnerId", "");
        result.put("wechatPayPrepayId", number);
        result.put("wechatPayNonceStr", Integer.toHexString(number.hashCode()));
        result.put("wechatPayTimeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        result.put("wechatPayPackage", "Sign=WXPay");
        result.put("wechatPaySign", "");
    }

    private static JSONObject orderOf(BackendServer s, BackendServer.Request r) {
        JSONObject order = s.store.get("orders", r.getInt("orderId", 0));
        return order != null && order.getIntValue("userId") == r.account.id ? order : null;
    }

    private static JSONArray rows(Object[][] table, String... keys) {
        JSONArray rows = new JSONArray();
        for (Object[] t : table) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < keys.length; i++) if (keys[i] != null) row.put(keys[i], t[i]);
            rows.add(row);
        }
        return rows;
    }

    static void register(BackendServer s) {
        s.route("GET", "v1/list-vip-price", false, r -> {
            JSONObject result = new JSONObject();
            result.put("vipPriceArray", rows(VIP, "goodsId", "packageName", "discountPrice", "normalPrice", "numberOfDays", "isDiscounted"));
            result.put("vipTip", "会员不限每天外呼次数");
            return ok(result);
        });
        s.route("GET", "valid_system_balance", false, r -> {
            int price = price(1, r);
            if (price <= 0) return fail(20000, "商品不存在！");
            int complimentary = Math.min(r.account.data.getIntValue("complimentaryBalance"), price);
            int system = Math.min(r.account.data.getIntValue("systemBalance"), price - complimentary);
            JSONObject result = new JSONObject();
            result.put("forecast_complimentary_payment_fee", complimentary);
            result.put("forecast_system_payment_fee", system);
            result.put("forecast_online_payment_fee", price - complimentary - system);
            return ok(result);
        });
        s.route("POST", "v1/pay", false, r -> {
            JSONObject order = order(s, r, r.getInt("goodsType", 0), r.getInt("payWay", 0));
            if (order.containsKey("code")) return order;
            JSONObject result = new JSONObject();
            result.put("orderId", order.getIntValue("orderId"));
            result.put("orderNumber", order.getString("orderNumber"));
            onlineParams(s, order, result);
            return ok(result);
        });
        s.route("GET", "v1/pay-result", false, r -> {
            JSONObject order = orderOf(s, r);
            if (order == null) return fail(20000, "订单不存在！");
            JSONObject result = new JSONObject();
            result.put("payStatus", order.getIntValue("payStatus"));
            return ok(result);
        });
        s.route("DELETE", "v1/cancel-pay", false, r -> {
            JSONObject order = orderOf(s, r);
            if (order == null) return fail(20000, "订单不存在！");
            if (order.getIntValue("payStatus") == STATUS_PAID) return fail(20000, "订单已支付！");
            order.put("payStatus", STATUS_CANCELLED);
            return ok(null);
        });
        s.route("GET", "v1/user-balance", false, r -> {
            JSONObject result = new JSONObject();
            for (String key : new String[]{"cleanBalance", "rechargeBalance", "systemBalance", "complimentaryBalance"}) {
                result.put(key, r.account.data.getIntValue(key));
            }
            return ok(result);
        });
        s.route("GET", "v1/clean-balance", false, r -> {
            JSONObject result = new JSONObject();
            result.put("cleanBalance", r.account.data.getIntValue("cleanBalance"));
            return ok(result);
        });
        s.route("GET", "v1/list-pay-record", false, r -> {
            List<JSONObject> paid = new ArrayList<>(s.store.rows("orders",
                    o -> o.getIntValue("userId") == r.account.id && o.getIntValue("payStatus") == STATUS_PAID));
            paid.sort((a, b) -> b.getIntValue("orderId") - a.getIntValue("orderId"));
            return list(paid, paid.size());
        });
        s.route("GET", "v1/list-clean-traffic-package-price", false, r -> {
            JSONArray rows = rows(CLEAN, "goodsId", "packageName", "discountPrice", null);
            return list(rows, rows.size());
        });
        s.route("GET", "organization_jxs", false, r -> {
            JSONObject result = new JSONObject();
            result.put("organization_jxs_enabled", s.accounts.get(TagSeatRoutes.org(r.account)).data.getBooleanValue("jxsEnabled"));
            return ok(result);
        });
        s.route("GET", "v1/list-jxs-price", false, r -> {
            JSONArray rows = rows(JXS, "goodsId", "packageName", "packageDescription", "discountPrice", "normalPrice");
            return list(rows, rows.size());
        });
        s.route("GET", "list_goods", false, r -> {
            JSONArray rows = rows(GOODS, "id", "number", "price", "is_discounted");
            return list(rows, rows.size());
        });
        s.route("POST", "pay_response", false, r -> {
            JSONObject order = order(s, r, r.getInt("goods_type", 0), r.getInt("pay_way", 0));
            if (order.containsKey("code")) return order;
            JSONObject result = new JSONObject();
            result.put("pay_result", "out_trade_no=" + order.getString("orderNumber") + "&total_amount=" + order.getIntValue("totalFee"));
            // The same gap applies to this endpoint's WeChat fields: appid, partnerid and sign are
            // empty and prepayid is the order number. WeChat would instead issue the prepay id
            // itself and check a signature.
            result.put("appid", "");
            result.put("partnerid", "");
            result.put("prepayid", order.getString("orderNumber"));
            result.put("noncestr", Integer.toHexString(order.getString("orderNumber").hashCode()));
            result.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            result.put("package", "Sign=WXPay");
            result.put("sign", "");
            return ok(result);
        });
    }
}
