/*
 * Robolectric tests call MemedaMainActivity's device queries the way Unity would: network state,
 * model, version name, carrier from the subscriber id, contacts as JSON, an SMS invite intent, and
 * a toast requested off the main thread. Each test launches a fresh activity through
 * TestHost.launch. It then changes shadow state (Wi-Fi, build model, subscriber id) and calls the
 * activity method. The contacts test registers FakeContacts under the contacts authority before
 * launching, so every query the activity makes gets that provider's fixed rows.
 */
package com.meltavex.memeda2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;

import com.meltavex.memeda2.utils.Variable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceQueriesTest {

    /** Network state, model and version name as the device reports them. */
    @Test
    public void deviceQueries() throws Exception {
        MemedaMainActivity game = TestHost.launch();
        // Wi-Fi is switched on and then off after launch, and both asserts must pass, so
        // isNetworkAvailable has to read the current connectivity on each call.
        TestHost.setWifi(true);
        assertTrue(game.isNetworkAvailable());
        TestHost.setWifi(false);
        assertFalse(game.isNetworkAvailable());
        // The model is set after launch, so unityGetModel must read Build.MODEL at call time.
        ShadowBuild.setModel("Test Phone 7");
        assertEquals("Test Phone 7", game.unityGetModel());
        assertEquals("1.0.0", game.getVersionName());
    }

    /** The carrier from the IMSI prefix; no SIM, an empty or a foreign IMSI give none. */
    @Test
    public void carrierFromImsi() {
        MemedaMainActivity game = TestHost.launch();
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // The two arrays are matched by index, so they must keep the same length and order; the
        // null and empty entries cover a missing SIM and the last entry a prefix with no carrier.
        String[] imsis = {"460001234567890", "460021234567890", "460011234567890", "460031234567890",
                null, "", "310260123456789"};
        int[] carriers = {Variable.CHINA_MOBIE, Variable.CHINA_MOBIE, Variable.CHINA_UNICOM,
                Variable.CHINA_TELECOM, Variable.NONE_SIM, Variable.NONE_SIM, Variable.NONE_SIM};
        for (int i = 0; i < imsis.length; i++) {
            shadowOf(tm).setSubscriberId(imsis[i]);
            // The IMSI is used as the assertion message, so a failure names the input that gave
            // the wrong carrier.
            assertEquals(imsis[i], carriers[i], game.getProvidersName());
        }
    }

    /** Every number of every contact with numbers, as {platform_id, user_name}. */
    @Test
    public void contactsAsJson() throws Exception {
        // The provider has to be registered before launch so the activity's contacts and phone
        // queries resolve to FakeContacts.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        MemedaMainActivity game = TestHost.launch();
        JSONArray contacts = new JSONArray(game.unityGetContact());
        // Keyed by number, so a contact with two numbers gives two entries and the order of the
        // JSON array does not matter.
        Map<String, String> found = new HashMap<String, String>();
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            found.put(contact.getString("platform_id"), contact.getString("user_name"));
        }
        // Three entries: both numbers of contact 1 and the one of contact 2. Contact 3 has
        // HAS_PHONE_NUMBER 0 and must not appear, not even with an empty number.
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("13800000001", "Alice");
        expected.put("13800000002", "Alice");
        expected.put("13900000003", "Bob");
        assertEquals(expected, found);
    }

    /** The invite opens the SMS composer for that number; an empty or no number opens nothing. */
    @Test
    public void smsInviteToNumber() {
        MemedaMainActivity game = TestHost.launch();
        // The application shadow records started activities in order, and getNextStartedActivity
        // removes the one it returns.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        game.unitySendSms("13800000001");
        Intent sms = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:13800000001"), sms.getData());
        // Only checks that the body carries a link; the exact invite text is up to the app.
        assertTrue(sms.getStringExtra("sms_body").contains("http://"));
        game.unitySendSms("");
        game.unitySendSms(null);
        // The first intent was already taken, so null here shows that neither the empty nor the
        // null number started another activity.
        assertNull(app.getNextStartedActivity());
    }

    /** A toast asked from Unity's own thread is shown on the main thread. */
    @Test
    public void toastFromUnityThread() throws Exception {
        MemedaMainActivity game = TestHost.launch();
        // The call comes from a thread other than the main one. Joining it before the check means
        // the toast can only come from work posted to the main looper.
        Thread unity = new Thread(() -> game.unityToast("Well done"));
        unity.start();
        unity.join();
        TestHost.idleUntil("the toast", () -> "Well done".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Contacts: Alice with two numbers, Bob with one, Carol with none. */
    public static class FakeContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Paths starting with /contacts get the contact list; any other URI is answered as the
            // phone-data query.
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME,
                        Contacts.HAS_PHONE_NUMBER});
                c.addRow(new Object[]{1, "Alice", 1});
                c.addRow(new Object[]{2, "Bob", 1});
                c.addRow(new Object[]{3, "Carol", 0});
                return c;
            }
            // The contact id is the last space-separated token of the selection, e.g. "contact_id
            // = 1" gives "1". The selection must be non-null and must inline the id; a "?"
            // placeholder would match no row.
            String id = selection.substring(selection.lastIndexOf(' ') + 1);
            MatrixCursor c = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.DATA1});
            String[][] phones = {{"1", "13800000001"}, {"1", "13800000002"}, {"2", "13900000003"}};
            for (String[] phone : phones) {
                // Only rows with the matching contact id are added: id 1 gets two numbers, id 2
                // one, any other id none.
                if (phone[0].equals(id)) {
                    c.addRow(phone);
                }
            }
            return c;
        }

        /**
         * The remaining operations are not reached by the activity's reads here and give empty
         * answers.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
