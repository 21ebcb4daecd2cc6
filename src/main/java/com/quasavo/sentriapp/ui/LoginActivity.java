/*
 * Runs the sign-in screen: it checks the typed email and password, then hands them to AuthManager
 * and opens MainActivity when the result code reports success. The same screen can also request a
 * password-reset email through RestApi and show the server's reply in a dialog, or send people
 * without an account to the product web page. Each network path shows a shared LoadingDialog
 * first, and that dialog is dismissed again by the login callback or by showResetPasswordDialog.
 * Screen entries, clicks and outcomes are reported to MobileDataCollector as named events.
 */
package com.quasavo.sentriapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.lib.content.ResetPasswordBodyClass;
import com.quasavo.lib.restapi.ResponseObject;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.widget.CustomDialog;
import com.quasavo.lib.widget.LoadingDialog;
import com.quasavo.sentriapp.MainActivity;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.AuthManager;
import com.quasavo.sentriapp.data.QuasavoUser;
import com.quasavo.sentriapp.util.MobileDataCollector;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * LoginActivity is login UI
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    public static final String EXTRAS_EMAIL_NOT_VERIFIED_MSG = "extras_email_not_verified_msg";
    public static final String EXTRAS_ERROR_MSG = "extras_error_msg";

    /**
     * The view fields are bound once in onCreate, and every click handler and validator reads them
     * from then on.
     */
    private EditText mUserName;
    private EditText mPws;
    private TextView mErrorMsg;
    private Button mLoginInButton;
    private TextView mShowPws;
    private TextView mForgotPws;
    private TextView mDontHaveAccount;

    /**
     * Created on first use by showLoading and reused afterwards, so it stays null until a login or
     * reset request starts.
     */
    private LoadingDialog mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        // Initial views
        mUserName = (EditText) this.findViewById(R.id.user_name);
        mPws = (EditText) this.findViewById(R.id.user_pws);
        mErrorMsg = (TextView) this.findViewById(R.id.error_msg);

        mShowPws = (TextView) this.findViewById(R.id.show_pws);
        mShowPws.setOnClickListener(this);
        mForgotPws = (TextView) this.findViewById(R.id.forgot_pws);
        mForgotPws.setOnClickListener(this);
        mDontHaveAccount = (TextView) this.findViewById(R.id.dont_have_account);
        mDontHaveAccount.setOnClickListener(this);
        mLoginInButton = (Button) this.findViewById(R.id.login_btn);
        mLoginInButton.setOnClickListener(this);

        // When a user is already stored, the email field is filled in and focus moves to the
        // password field, so only the password has to be typed.
        if (QuasavoUser.getCurrentUser(this) != null) {

            QuasavoUser quasavoUser = QuasavoUser.getCurrentUser(this);

            String emailValue = quasavoUser.getEmail();
            mUserName.setText(emailValue);
            mPws.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Collect user interface data
        MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Enter.LOGIN");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dismissLoading();
        super.onDestroy();
    }

    @Override
    public void onClick(View button) {
        // The views that onCreate registers with this listener are show_pws, forgot_pws, login_btn
        // and dont_have_account, and each case handles one of them.
        switch (button.getId()) {
            case R.id.show_pws:
                SLog.i(TAG, "onClick , Show/Hide password");

                // The toggle's state is read from its own label: if it still shows the "show"
                // text, the password is being masked now.
                if (mShowPws.getText().equals(getResources().getString(R.string.pws_show))) {

                    SLog.i(TAG, "onClick , Show password");
                    // HideReturnsTransformationMethod shows the characters as typed, and
                    // PasswordTransformationMethod in the other branch masks them again.
                    mPws.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mShowPws.setText(R.string.pws_hide);

                    // Collect user interface data
                    MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Click.SHOW_PASSWORD");

                } else {
                    SLog.i(TAG, "onClick , Hide password");
                    mPws.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mShowPws.setText(R.string.pws_show);

                    //  Collect user interface data
                    MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Click.HIDE_PASSWORD");
                }

                break;

            case R.id.forgot_pws:

                // Collect user interface data
                MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Click.Setting.RESET_PASSWORD");

                // A reset needs only a well-formed email; the password field is ignored. When the
                // check fails, the error text is set and nothing is sent.
                if (validEmailAddress()) {
                    showLoading();
                    // The loading dialog shown just before this is dismissed only inside
                    // showResetPasswordDialog, which every reply path of the task calls.
                    new ForgotPasswordTask().execute(mUserName.getText().toString());
                }
                break;

            case R.id.login_btn:

                // Collect user interface data
                MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Click.LOGIN_BUTTON");

                // The && stops after the first failed check, so empty fields show
                // invalid_sign_up_info and a malformed email is reported only when both fields are
                // filled. For example, "bob" with a password gives invalid_email.
                if (validAccount() && validEmailAddress()) {
                    showLoading();

                    // Any error left over from an earlier attempt is cleared before the new
                    // request.
                    mErrorMsg.setText("");

                    AuthManager.getInstance().login(this, mUserName.getText().toString(),
                            mPws.getText().toString(), new AuthManager.AuthCallback() {
                                @Override
                                public void onResponse(int result) {
                                    SLog.i(TAG, "Login result code = " + result);

                                    // The spinner is dismissed before any branch runs, so a
                                    // success, a rejection and an unknown code all remove it.
                                    dismissLoading();

                                    // A rejected email/password pair gets its own message. Any
                                    // code other than this or RESULT_LOGIN_SUCCESS falls to the
                                    // generic login-failed text below.
                                    if (result == AuthManager.RESULT_USERNAME_PWS_INVALID) {
                                        mErrorMsg.setText(R.string.invalid_email_password);

                                        // Collect user interface data
                                        MobileDataCollector.getInstance(LoginActivity.this).updateSingleEvent("Mobile.Fail.LOGIN");

                                    } else if (result == AuthManager.RESULT_LOGIN_SUCCESS) {

                                        // Collect user interface data
                                        MobileDataCollector.getInstance(LoginActivity.this).updateSingleEvent("Mobile.Success.LOGIN");

                                        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(mainIntent);
                                        // Finishing this activity after starting MainActivity
                                        // takes the login screen off the back stack.
                                        LoginActivity.this.finish();
                                    } else {
                                        mErrorMsg.setText(R.string.message_login_failed);

                                        // Collect user interface data
                                        MobileDataCollector.getInstance(LoginActivity.this).updateSingleEvent("Mobile.Fail.LOGIN");
                                    }
                                }
                            });
                }


                break;

            case R.id.dont_have_account:
                // The AlertDialog is taken from the builder before the content and button are set;
                // the listener below captures it so the OK tap can close it.
                final CustomDialog builder = new CustomDialog(this);
                final AlertDialog dialog = builder.create();
                builder.setCustomTitleVisibility(View.GONE);
                View createAccountMessageView = LayoutInflater.from(this).inflate(
                        R.layout.layout_dialog_message_short, null);

                TextView massage = (TextView) createAccountMessageView.findViewById(R.id.message_text);
                // The message is assembled from three string resources joined by single spaces.
                // The middle one is coloured blue and the outer two black, so the middle part
                // stands out.
                SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
                String message01 = getResources().getString(R.string.message_dont_have_account_01);
                SpannableString message01Span = new SpannableString(message01);
                message01Span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, message01.length(), 0);
                messageBuilder.append(message01Span);
                messageBuilder.append(" ");

                String message02 = getResources().getString(R.string.message_dont_have_account_02);
                SpannableString message02Span = new SpannableString(message02);
                message02Span.setSpan(new ForegroundColorSpan(Color.parseColor("#0080FF")), 0, message02.length(), 0);
                messageBuilder.append(message02Span);
                messageBuilder.append(" ");

                String message03 = getResources().getString(R.string.message_dont_have_account_03);
                SpannableString message03Span = new SpannableString(message03);
                message03Span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, message03.length(), 0);
                messageBuilder.append(message03Span);

                massage.setText(messageBuilder, TextView.BufferType.SPANNABLE);
                builder.addContentView(createAccountMessageView);
                builder.setLeftBtnText(getResources().getString(R.string.btn_ok));
                // OK closes the dialog, opens the product web page with ACTION_VIEW and also
                // finishes the login screen.
                builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
                        myWebLink.setData(Uri.parse("http://product-site.example"));
                        startActivity(myWebLink);
                        LoginActivity.this.finish();
                    }
                });
                builder.setBottomButtonVisibility(View.VISIBLE, View.GONE);
                dialog.show();
                break;
        }
    }

    /**
     * Fails when either field is empty. It then sets invalid_sign_up_info and records a
     * failed-login event, so the user sees that message even though no request was sent.
     */
    private boolean validAccount() {
        boolean valid = true;
        if ((TextUtils.isEmpty(mUserName.getText())) || (TextUtils.isEmpty(mPws.getText()))) {
            SLog.i(TAG, "validAccount , failed!");
            mErrorMsg.setText(R.string.invalid_sign_up_info);
            valid = false;

            // Collect user interface data
            MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Fail.LOGIN");

        } else {
            SLog.i(TAG, "validAccount , passed !");
        }

        return valid;
    }

    /**
     * Both empty text and text that Patterns.EMAIL_ADDRESS rejects count as invalid. Either case
     * shows invalid_email, but unlike validAccount it records no event.
     */
    private boolean validEmailAddress() {
        boolean valid = true;
        if ((TextUtils.isEmpty(mUserName.getText())) || !Patterns.EMAIL_ADDRESS.matcher(mUserName.getText()).matches()) {
            SLog.i(TAG, "validEmailAddress , failed!");
            mErrorMsg.setText(R.string.invalid_email);
            valid = false;
        } else {
            SLog.i(TAG, "validEmailAddress , passed !");
        }

        return valid;
    }

    /**
     * The same dialog object is shown again on later requests instead of a new one being made each
     * time.
     */
    private void showLoading() {
        if (mLoading == null) {
            mLoading = new LoadingDialog(this);
        }
        mLoading.show();
    }

    /**
     * Null-safe so it can run from onDestroy even if no request was ever started.
     */
    private void dismissLoading() {
        if (mLoading != null) {
            mLoading.dismiss();
        }
    }

    private class ForgotPasswordTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(final String... params) {
            // params[0] is the email text that was validated on the main thread before execute was
            // called.
            String email = params[0];
            ResetPasswordBodyClass emailClass = new ResetPasswordBodyClass();
            emailClass.setEmail(email);
            // The background method only starts the request and returns null. The outcome is
            // delivered to the Callback, and every branch of the Callback ends in
            // showResetPasswordDialog.
            RestApi.oobe().reset_password(emailClass, new Callback<ResponseObject>() {
                @Override
                public void success(ResponseObject responseObject, Response response) {
                    if (responseObject != null && responseObject.getResult_code() == 0) {
                        SLog.i(TAG, "Reset password success");
                        showResetPasswordDialog(String.format(getResources().getString(R.string.reset_password_message),
                                                                params[0]));

                        // Collect user interface data
                        MobileDataCollector.getInstance(LoginActivity.this).updateSingleEvent("Mobile.Success.RESET_PASSWORD");

                    } else {
                        // For a non-zero code the server's own result message is shown. A null
                        // body falls back to the local reset_password_api_failed text.
                        String resultMessage = responseObject != null ? responseObject.getResult_message()
                                : getResources().getString(R.string.reset_password_api_failed);
                        SLog.i(TAG, "Reset password : " + resultMessage);
                        showResetPasswordDialog(resultMessage);

                        // Collect user interface data
                        MobileDataCollector.getInstance(LoginActivity.this).updateSingleEvent("Mobile.Fail.RESET_PASSWORD");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    SLog.w(TAG, "Reset password error!");
                    // Transport or HTTP errors reported by Retrofit reach this branch and always
                    // show the generic failure text.
                    showResetPasswordDialog(getResources().getString(R.string.reset_password_api_failed));

                    // Collect user interface data
                    MobileDataCollector.getInstance(LoginActivity.this).updateSingleEvent("Mobile.Fail.RESET_PASSWORD");
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Builds a titled dialog whose single OK button only dismisses it, then clears the loading
     * spinner that the forgot-password click showed.
     */
    private void showResetPasswordDialog(String message) {
        final CustomDialog builder = new CustomDialog(LoginActivity.this);
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(getResources().getString(R.string.reset_password_title));
        View resetPasswordMessageView = LayoutInflater.from(LoginActivity.this).inflate(
                R.layout.layout_dialog_message, null);
        TextView massage = (TextView) resetPasswordMessageView.findViewById(R.id.message_text);
        massage.setText(message);
        builder.addContentView(resetPasswordMessageView);
        builder.setLeftBtnText(getResources().getString(R.string.btn_ok));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        builder.setBottomButtonVisibility(View.VISIBLE, View.GONE);
        dialog.show();
        dismissLoading();
    }
}
