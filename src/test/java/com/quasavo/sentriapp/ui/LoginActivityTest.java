/*
 * Robolectric tests drive the login and account screens through their views, starting each time
 * with no stored user, since the @Before logs out after StandIns.start(). The login helper fills
 * both fields, clicks the button and waits for an outcome, and error() and dialogMessage() read
 * that outcome afterwards. The tests cover the launcher sending a user with no account to
 * LoginActivity, the checks on the login fields, the password-reset dialog, and a new account that
 * cannot get past login until its email is verified.
 */
package com.quasavo.sentriapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.sentriapp.MainActivity;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.StandIns;
import com.quasavo.sentriapp.data.QuasavoUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher without a user, logging in, forgot password, a new account. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void noStoredUser() throws Exception {
        StandIns.start();
        QuasavoUser.logOut(RuntimeEnvironment.getApplication());
    }

    private static Activity login(Activity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.user_name)).setText(email);
        ((EditText) login.findViewById(R.id.user_pws)).setText(password);
        TextView error = login.findViewById(R.id.error_msg);
        error.setText("…");
        login.findViewById(R.id.login_btn).performClick();
        StandIns.await(() -> !"…".equals(error.getText().toString()) && !error.getText().toString().isEmpty()
                || shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    private static String error(Activity activity) {
        return ((TextView) activity.findViewById(R.id.error_msg)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or hidden dialog yields "" rather than throwing, so the awaits at 87 and 92
        // keep polling until the expected dialog shows.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message_text);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void launcherWithoutStoredUserOpensLogin() throws Exception {
        Activity main = StandIns.launch(MainActivity.class, null);
        // With no user stored, MainActivity finishes itself and starts LoginActivity, which follow
        // returns.
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class, StandIns.follow(main).getClass());
    }

    @Test
    public void loginChecksFieldsAndPasswordThenOpensMain() throws Exception {
        Activity login = StandIns.launch(LoginActivity.class, null);
        // An empty password gets invalid_sign_up_info, while a wrong one gets
        // invalid_email_password and leaves no current user stored.
        login(login, StandIns.EMAIL, "");
        assertEquals(login.getString(R.string.invalid_sign_up_info), error(login));
        login(login, StandIns.EMAIL, "wrong-password");
        assertEquals(login.getString(R.string.invalid_email_password), error(login));
        assertNull(QuasavoUser.getCurrentUser(login));

        login(login, StandIns.EMAIL, StandIns.PASSWORD);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(StandIns.EMAIL, QuasavoUser.getCurrentUser(login).getEmail());
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        Activity login = StandIns.launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.user_name)).setText("guest@quasavo.example");
        login.findViewById(R.id.forgot_pws).performClick();
        // The expected message is formatted with the address typed into the field, so it matches
        // only the dialog for that address.
        String sent = login.getString(R.string.reset_password_message, "guest@quasavo.example");
        StandIns.await(() -> sent.equals(dialogMessage()));

        ((EditText) login.findViewById(R.id.user_name)).setText("nobody@quasavo.example");
        login.findViewById(R.id.forgot_pws).performClick();
        String failed = login.getString(R.string.reset_password_api_failed);
        StandIns.await(() -> failed.equals(dialogMessage()));
    }

    @Test
    public void newAccountIsCreatedAndWaitsForItsEmailCheck() throws Exception {
        // The nanoTime suffix gives every run its own address, so creating the account never meets
        // one made by an earlier run.
        String email = "new-" + System.nanoTime() + "@quasavo.example";
        Activity create = StandIns.launch(CreateAccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateAccountActivity.class));
        ((EditText) create.findViewById(R.id.user_first_name)).setText("Nia");
        ((EditText) create.findViewById(R.id.user_email)).setText(email);
        ((EditText) create.findViewById(R.id.word_pass)).setText("pass1234");
        ((EditText) create.findViewById(R.id.confirm_word_pass)).setText("pass1235");
        create.findViewById(R.id.create_account).performClick();
        // The check runs without a wait, so the mismatch between pass1234 and pass1235 is rejected
        // at once on the screen.
        assertEquals(create.getString(R.string.sign_up_field_confirm_password), error(create));

        ((EditText) create.findViewById(R.id.confirm_word_pass)).setText("pass1234");
        create.findViewById(R.id.create_account).performClick();
        // Creation ends by finishing this screen and starting LoginActivity, and follow returns
        // that LoginActivity.
        StandIns.await(create::isFinishing);
        Activity login = StandIns.follow(create);
        assertEquals(LoginActivity.class, login.getClass());

        // the new account's email is not verified yet: the server signs it in, the app lets it no further
        login(login, email, "pass1234");
        // A current user is stored, yet getEmailVerified is false, so the app shows
        // message_login_failed and starts no activity.
        assertEquals(login.getString(R.string.message_login_failed), error(login));
        assertFalse(QuasavoUser.getCurrentUser(login).getEmailVerified());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
