/*
 * Drives LoginActivity and MainActivity through Robolectric against the local catalog server that
 * Screens starts before each test. The login helpers fill both fields and press sign in, and the
 * tests then check the outcome: field errors with no request sent, a server refusal, or a stored
 * session that MainActivity picks up. Answers arrive on background threads, so each check after a
 * sign-in goes through waitFor, which also runs the main looper. The last test calls
 * IssueCollection directly to check how purchase marks merge with the ones already stored.
 */
package org.dorralix.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import mx.com.relatosehistorias.android.R;

import okhttp3.Credentials;

import org.dorralix.beam.provider.IssueCollection;
import org.dorralix.beam.ui.LoginActivity;
import org.dorralix.beam.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Screens {

    /**
     * Returns the same activity so a caller can chain calls on it. The click only starts the
     * attempt; any server answer lands later, so callers wait before reading errors or the
     * finishing state.
     */
    private static LoginActivity login(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.email)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return login;
    }

    private static LoginActivity login(String email, String password) {
        // setup() runs create, start and resume, and visible() attaches the window, so the sign-in
        // button's click reaches a laid-out view.
        return login(Robolectric.buildActivity(LoginActivity.class).setup().visible().get(), email, password);
    }

    /**
     * getError() is null until an error is set, so wrongCredentialsFail uses a non-null value as
     * the sign that the attempt is over.
     */
    private static CharSequence error(Activity activity, int field) {
        return ((TextView) activity.findViewById(field)).getError();
    }

    private static SharedPreferences prefs(Activity activity, String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void invalidFieldsShowTheirErrorAndSendNothing() {
        // Three inputs that validation rejects: an empty email, an email without '@', and a
        // four-letter password. An eight-letter password passes in the other tests.
        LoginActivity empty = login("", "lectura1");
        assertEquals(empty.getString(R.string.error_field_required), error(empty, R.id.email).toString());
        LoginActivity noAt = login("lector.example.com", "lectura1");
        assertEquals(noAt.getString(R.string.error_invalid_email), error(noAt, R.id.email).toString());
        LoginActivity shortPassword = login("lector@example.com", "abcd");
        assertEquals(shortPassword.getString(R.string.error_invalid_password), error(shortPassword, R.id.password).toString());
        // The form stays visible and the progress view stays hidden, which shows that no request
        // was started for any of the three.
        for (LoginActivity login : Arrays.asList(empty, noAt, shortPassword)) {
            assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
            assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        }
    }

    @Test
    public void wrongCredentialsFail() throws Exception {
        LoginActivity login = login("lector@example.com", "no-es-la-clave");
        // The refusal comes from the server, off the main thread, so the error is polled for here
        // and not read right after the click.
        waitFor(() -> error(login, R.id.password) != null);
        assertEquals("Login failed.", error(login, R.id.password).toString());
        assertFalse(login.isFinishing());
        // A failed login must not leave a session behind for MainActivity to treat as logged in.
        assertNull(prefs(login, "Settings").getString("authString", null));
    }

    @Test
    public void logInAndOutFromTheMainScreen() throws Exception {
        // Four rows is the logged-out catalog, and the list returns to it after logout at the end
        // of this test.
        MainActivity main = startMain(4).get();
        TextView entry = (TextView) main.findViewById(R.id.txt_log_in);
        main.onLogClick(entry);
        // The login screen is built from the very intent that MainActivity sent, and request code
        // 1 is the code its onActivityResult handles.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        LoginActivity login = login(Robolectric.buildActivity(LoginActivity.class, request.intent).setup().visible().get(),
                "lector@example.com", "lectura1");
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("lector@example.com", prefs(main, "Settings").getString("email", null));
        // The stored value is the whole Basic header from Credentials.basic, the same form
        // CatalogServer's user() decodes for this user.
        assertEquals(Credentials.basic("lector@example.com", "lectura1"), prefs(main, "Settings").getString("authString", null));
        // A successful login also records the user's purchased issue under its key in
        // IssuesPurchase.
        assertEquals("true", prefs(main, "IssuesPurchase").getString("historias_001", null));

        // Robolectric passes no result between activities by itself, so the login's code and
        // intent are handed to MainActivity here.
        shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals(main.getString(R.string.log_out_text), entry.getText().toString());
        main.findViewById(R.id.txt_my_issues).performClick();
        // "My issues" now shows only the one issue that this user owns.
        waitFor(() -> rows(main) == 1);
        assertEquals(Arrays.asList("Historias 1: La ciudad antigua"), texts(catalogList(main), R.id.issue_title));

        // A second click while logged in logs out: both session keys and every purchase mark go,
        // and the label flips back.
        main.onLogClick(entry);
        assertFalse(prefs(main, "Settings").contains("email"));
        assertFalse(prefs(main, "Settings").contains("authString"));
        assertTrue(prefs(main, "IssuesPurchase").getAll().isEmpty());
        assertEquals(main.getString(R.string.log_in_text), entry.getText().toString());
        waitFor(() -> rows(main) == 4);
    }

    @Test
    public void loginEndingAfterTheMainScreenWasRecreatedShowsLogOut() throws Exception {
        ActivityController<MainActivity> controller = startMain(4);
        controller.get().onLogClick(controller.get().findViewById(R.id.txt_log_in));
        // recreate() destroys the activity and builds a new instance. The result below reaches
        // that new instance with null data, so the label has to follow from the result alone.
        controller.recreate();
        MainActivity main = controller.get();
        main.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.log_out_text),
                ((TextView) main.findViewById(R.id.txt_log_in)).getText().toString());
    }

    @Test
    public void markingPurchasesKeepsTheEarlierMarks() throws Exception {
        MainActivity main = startMain(4).get();
        // Before: {relatos_002, historias_001}. Marking ids 103 and 101 must add relatos_001 and
        // remove nothing, and an id that is already marked must add no second key.
        prefs(main, "IssuesPurchase").edit().putString("relatos_002", "true").putString("historias_001", "true").commit();
        new IssueCollection(main.getApplicationContext()).markPurchasedIssues(Arrays.asList("103", "101"));
        assertEquals(new HashSet<>(Arrays.asList("relatos_002", "historias_001", "relatos_001")),
                prefs(main, "IssuesPurchase").getAll().keySet());
    }
}
