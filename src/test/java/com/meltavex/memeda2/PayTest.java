/*
 * Robolectric tests check the payment paths of MemedaMainActivity and PayManager when no billing
 * service can pay, and the result rules of their listener classes. Those listeners are nested or
 * anonymous classes. make builds one by reflection, and anonTaking finds an anonymous class by
 * searching numbered nested class names for a constructor that takes a given type. Activity tests
 * call requestOrderInfo first, so the activity holds the Unity object and method that a paid order
 * reports to. Outcomes are read from ShadowToast, UnityPlayer.sentMessages and the Recorder's call
 * list.
 */
package com.meltavex.memeda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltavex.memeda2.pay.OnPayListener;
import com.meltavex.memeda2.pay.PayManager;
import com.unicom.dcLoader.Utils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * The exact text reported when no billing service can pay; both the toast and PayManager's
     * failure message are compared against it.
     */
    private static final String UNPAID = "no billing service: not paid";

    /**
     * Records each callback as a string in call order, so one toString comparison checks both
     * sequence and content.
     */
    private static class Recorder implements OnPayListener {
        final List<String> calls = new ArrayList<String>();

        public void onPaySuccess() {
            calls.add("success");
        }

        public void onPayFail(String msg) {
            calls.add("fail " + msg);
        }

        public void onPayCancel() {
            calls.add("cancel");
        }
    }

    /** Operator pays (1..3) and Alipay (4) answer unpaid by toast; an unknown id does nothing. */
    @Test
    public void requestOrderInfoUnpaidShowsToastAndNothingReachesUnity() {
        MemedaMainActivity game = TestHost.launch();
        // Five ids give only four toasts, because id 5 produces none.
        for (String payId : new String[]{"1", "2", "3", "4", "5"}) {
            game.requestOrderInfo(payId, "code-" + payId, "Shop", "OnPaid");
        }
        TestHost.idleUntil("four toasts", () -> ShadowToast.shownToastCount() == 4);
        // showedToast only tells whether a text appeared at all, so the count above is what shows
        // that id 5 added nothing.
        assertTrue(ShadowToast.showedToast(UNPAID));
        assertTrue(ShadowToast.showedToast("订单支付失败"));
        // Null means no message reached Shop.OnPaid, so an unpaid order never reports to Unity.
        assertNull(TestHost.lastUnityMessage("Shop", "OnPaid"));
    }

    /** Builds an app class by reflection, each constructor argument the first value of its type. */
    private static Object make(Class<?> k, Object... values) throws Exception {
        // Takes the first declared constructor. This relies on the class having a single
        // constructor, because reflection does not define the order of several.
        Constructor<?> c = k.getDeclaredConstructors()[0];
        Class<?>[] types = c.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // For each parameter, the first value in the given order that is an instance of its
            // type wins, and unmatched parameters stay null; e.g. make(k, game) passes game to a
            // constructor taking the activity.
            for (Object v : values) {
                if (types[i].isInstance(v)) {
                    args[i] = v;
                    break;
                }
            }
        }
        // Needed to call constructors of private or synthetic nested classes.
        c.setAccessible(true);
        return c.newInstance(args);
    }

    /** The anonymous class host$i+suffix whose constructor takes that type. */
    private static Class<?> anonTaking(Class<?> host, String suffix, Class<?> type) throws Exception {
        // Tries host$1 through host$59 plus the suffix, skipping names that do not exist, and
        // returns the first whose constructor lists the type. A suffix of "$1" reaches an
        // anonymous class nested inside a numbered one.
        for (int i = 1; i < 60; i++) {
            try {
                Class<?> k = Class.forName(host.getName() + "$" + i + suffix);
                if (java.util.Arrays.asList(k.getDeclaredConstructors()[0].getParameterTypes()).contains(type)) {
                    return k;
                }
            } catch (ClassNotFoundException e) {
                continue;
            }
        }
        throw new AssertionError("no listener taking " + type);
    }

    /** The activity's Unicom listener: 1 paid (toast + Unity), 2 reason, 3 cancelled, other ignored. */
    @Test
    public void activityUnicomListenerRules() throws Exception {
        MemedaMainActivity game = TestHost.launch();
        game.requestOrderInfo("5", "code", "Shop", "OnPaid");
        Utils.UnipayPayResultListener listener = (Utils.UnipayPayResultListener) make(
                Class.forName(MemedaMainActivity.class.getName() + "$paylistener"), game);
        // The second PayResult argument is the result code; code 2 shows the given reason as the
        // toast.
        listener.PayResult("code", 2, 1, "card refused");
        assertEquals("card refused", ShadowToast.getTextOfLatestToast());
        listener.PayResult("code", 3, 1, "");
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        // After a failure and a cancel, Unity still has no message: only code 1 reports.
        assertNull(TestHost.lastUnityMessage("Shop", "OnPaid"));
        listener.PayResult("code", 1, 1, "");
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // Success sends an empty string to the Unity object and method saved by requestOrderInfo.
        assertEquals("", TestHost.lastUnityMessage("Shop", "OnPaid"));
        listener.PayResult("code", 4, 1, "odd");
        // Code 4 is ignored: the counts stay at three toasts and one Unity message.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    /** The activity's Alipay answer: 9000 paid (Unity), 8000/6001/6002/4000 and others toast only. */
    @Test
    public void activityAlipayResultRules() throws Exception {
        MemedaMainActivity game = TestHost.launch();
        game.requestOrderInfo("5", "order", "Shop", "OnPaid");
        // The "$1" suffix finds the anonymous class nested in another anonymous class that takes
        // an AliPayResult. Its first parameter type is the enclosing task class, built here with
        // the activity and the order string.
        Class<?> answer = anonTaking(MemedaMainActivity.class, "$1", AliPayResult.class);
        Object task = make(answer.getDeclaredConstructors()[0].getParameterTypes()[0], game, "order");
        String[][] cases = {{"8000", "订单处理中"}, {"6001", "订单取消"}, {"6002", "网络连接错误"},
                {"4000", "订单支付失败"}, {"7000", "订单支付失败"}, {"9000", "订单支付成功"}};
        for (String[] c : cases) {
            // Only the status inside resultStatus={...} varies; memo and result stay empty.
            AliPayResult result = new AliPayResult("resultStatus={" + c[0] + "};memo={};result={}");
            ((Runnable) make(answer, task, result)).run();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // Only 9000 sends a message and it comes last, so the count is 0 for every earlier
            // case and 1 at the end.
            assertEquals(c[0].equals("9000") ? 1 : 0, UnityPlayer.sentMessages.size());
        }
        assertEquals("", TestHost.lastUnityMessage("Shop", "OnPaid"));
    }

    /** PayManager.init/pay: operator and Alipay pays reach the listener unpaid; no listener is fine. */
    @Test
    public void payManagerUnpaidReachesListener() {
        TestHost.launch();
        // init runs after launch and before any pay.
        PayManager.init();
        Recorder r = new Recorder();
        PayManager.pay(2, "code-2", r);
        PayManager.pay(3, "code-3", r);
        // The wait makes sure both operator answers are recorded before the next calls.
        TestHost.idleUntil("two answers", () -> r.calls.size() == 2);
        // Id 4 takes an order string in the partner="..." form and fails with its own message. Id
        // 9 gives no callback, and a null listener must not throw.
        PayManager.pay(4, "partner=\"p\"", r);
        PayManager.pay(9, "code-9", r);
        PayManager.pay(1, "code-1", null);
        TestHost.idleUntil("idle", () -> true);
        // Exact order: two unpaid failures, then the id 4 failure; the id 9 and null-listener
        // calls add nothing.
        assertEquals("[fail " + UNPAID + ", fail " + UNPAID + ", fail 支付失败，请稍后再试]", r.calls.toString());
        assertEquals(0, UnityPlayer.sentMessages.size());
    }

    /** PayManager's Unicom listener maps 1 success, 2 fail with reason, 3 cancel, other nothing. */
    @Test
    public void payManagerUnicomListenerRules() throws Exception {
        Recorder r = new Recorder();
        Utils.UnipayPayResultListener listener = (Utils.UnipayPayResultListener) make(
                anonTaking(PayManager.class, "", OnPayListener.class), r);
        listener.PayResult("code", 1, 1, "");
        listener.PayResult("code", 2, 1, "refused");
        listener.PayResult("code", 3, 1, "");
        // Code 0 is outside 1..3 and records nothing, which the three-entry list below confirms.
        listener.PayResult("code", 0, 1, "odd");
        assertEquals("[success, fail refused, cancel]", r.calls.toString());
    }
}
