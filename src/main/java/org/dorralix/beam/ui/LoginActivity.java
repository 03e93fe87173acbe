/*
 * Collects an email and password, checks them locally, and on success sends them as a Basic
 * authorization header to the commerce service through Retrofit and RxJava. The request runs on
 * the io scheduler and its callbacks run on the main thread, while showProgress swaps the form for
 * a spinner. A successful reply stores the email and header in the "Settings" preferences, marks
 * the returned issues as purchased in the local database and finishes with RESULT_OK. A failure
 * shows an error on the password field. email, password and authString are fields so the callbacks
 * can read the values captured at submit time.
 */
package org.dorralix.beam.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import mx.com.relatosehistorias.android.R;

import okhttp3.Credentials;

import org.dorralix.beam.provider.IssueCollection;
import org.dorralix.beam.provider.RetrofitClient;
import org.dorralix.beam.provider.model.BeamCommerce;
import org.dorralix.beam.provider.service.BeamCommerceService;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginActivity extends AppCompatActivity {

    private EditText passwordField;
    private AutoCompleteTextView emailField;
    private View progressView;
    private View loginFormView;
    private String email;
    private String password;
    private String authString;
    /**
     * Kept so onDestroy can cancel a pending request; each login attempt reassigns it.
     */
    private Subscription subscription;

    /**
     * Only checks for an "@" character: "a@b" passes and "ab" fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Each view's visibility is set at once and again in onAnimationEnd, while its alpha
            // animates to 0 or 1 over the platform's short animation time.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            loginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }
    private boolean isPasswordValid(String password) {
        // A non-empty password needs at least 5 characters; attemptLogin skips this check when the
        // password is empty.
        return password.length() > 4;
    }
    private void attemptLogin() {
        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);
        // Store values at the time of the login attempt.
        email = emailField.getText().toString();
        password = passwordField.getText().toString();

        // The password is checked before the email, so when both fail, focusView ends on the email
        // field set by the later check.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            fetchBeamCommerce();
        }
    }

    private void fetchBeamCommerce(){

        // OkHttp builds the "Basic ..." header value from the email and password; on success the
        // same string is stored in preferences.
        authString = Credentials.basic(email, password);
        // Network work runs on the io scheduler and callbacks on the main thread, so the callbacks
        // can touch views directly.
        subscription = RetrofitClient.instance
                .createService(BeamCommerceService.class)
                .getBeamCommerce(authString)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BeamCommerce>() {
                    @Override
                    public void onCompleted() {
                        // Hides the spinner once the stream ends without error.
                        showProgress(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Every failure, whether network or authentication, ends here. The spinner
                        // is removed and the user can retry from the password field.
                        Log.e(LoginActivity.class.getSimpleName(), "error while fetching issues from web", e);
                        showProgress(false);
                        passwordField.setError("Login failed.");
                        passwordField.requestFocus();
                    }

                    @Override
                    public void onNext(BeamCommerce beamCommerce) {
                        Log.d(LoginActivity.class.getSimpleName(), beamCommerce.toString());

                        // store authstring in preferences
                        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
                        // email and authString are the fields captured in attemptLogin and
                        // fetchBeamCommerce; apply writes them asynchronously.
                        editor.putString("email", email);
                        editor.putString("authString", authString);
                        editor.apply();


                        // update database
                        IssueCollection db = new IssueCollection(getApplicationContext());
                        // Records the issues returned by the service as purchased in the local
                        // database before the caller learns of success.
                        db.markPurchasedIssues(beamCommerce.getIssues());


                        // return RESULT_OK
                        setResult(RESULT_OK);
                        // close activity
                        finish();
                    }
                });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tell activity the layout
        setContentView(R.layout.activity_login);

        // Set up the login form.
        emailField = (AutoCompleteTextView) findViewById(R.id.email);

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the action id R.id.login or on IME_NULL, which the Enter key of a
                // hardware keyboard sends. Returning false for other actions leaves them to
                // default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        loginFormView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops callbacks from touching views or finishing an activity that is
        // already destroyed.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
