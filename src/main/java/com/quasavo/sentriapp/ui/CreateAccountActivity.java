/*
 * Sign-up screen that collects a first name, an email and a password typed twice, then submits
 * them through AuthManager. One click handler routes the two show/hide toggles and the submit
 * button by view id. Submit clears the error line, shows a loading dialog and validates locally,
 * and only then calls signup. The callback closes the dialog and either opens LoginActivity with
 * the email attached or shows the server's error message.
 */
package com.quasavo.sentriapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.lib.util.SLog;
import com.quasavo.lib.widget.LoadingDialog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.AuthManager;

public class CreateAccountActivity extends Activity implements View.OnClickListener {

    private static final String TAG = CreateAccountActivity.class.getSimpleName();

    private EditText mFirstName;
    private EditText mEmail;
    private EditText mPws;
    private EditText mConfirmPws;
    private Button mCommitBtn;
    private TextView mShowPws;
    private TextView mShowConfirmPws;
    private TextView mErrorMsg;
    private LoadingDialog mLoading;
    /**
     * Set in onDestroy; the signup failure branch checks it before writing the error text.
     */
    private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_activity);

        mFirstName = (EditText) findViewById(R.id.user_first_name);
        mEmail = (EditText) findViewById(R.id.user_email);

        mPws = (EditText) findViewById(R.id.word_pass);
        mConfirmPws = (EditText) findViewById(R.id.confirm_word_pass);

        mCommitBtn = (Button) findViewById(R.id.create_account);
        mCommitBtn.setOnClickListener(this);

        mShowPws = (TextView) findViewById(R.id.show_pass);
        mShowPws.setOnClickListener(this);

        mShowConfirmPws = (TextView) findViewById(R.id.show_confirm_pass);
        mShowConfirmPws.setOnClickListener(this);

        mErrorMsg = (TextView) findViewById(R.id.error_msg);
    }

    /**
     * Returns true only when all four fields are non-empty and the two passwords match exactly;
     * otherwise it writes the matching error text. The empty check comes first, so a blank confirm
     * field reports the input error rather than a mismatch. No trimming is done, so "abc" and "abc
     * " count as different.
     */
    private boolean validAccount() {
        boolean available = false;

        if (mFirstName.getText().length() > 0 &&
                mEmail.getText().length() > 0 &&
                mPws.getText().length() > 0 &&
                mConfirmPws.getText().length() > 0) {

            if (!mPws.getText().toString().equals(mConfirmPws.getText().toString())) {
                SLog.i(TAG, "confirm password  , failed!");
                mErrorMsg.setText(R.string.sign_up_field_confirm_password);

            } else {
                SLog.i(TAG, "validAccount , passed !");
                available = true;
            }

        } else {
            SLog.i(TAG, "validAccount , failed!");
            mErrorMsg.setText(R.string.sign_up_field_input_error);
        }

        return available;
    }

    /**
     * One dialog is kept per activity; it is created on first use and reused after that.
     */
    private void showLoading() {
        if(mLoading == null) {
            mLoading = new LoadingDialog(CreateAccountActivity.this);
        }

        mLoading.show();
    }

    private void dismissLoading() {
        if(mLoading != null) {
            mLoading.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is raised before teardown so a callback arriving afterwards can see it.
        // Dismissing the dialog stops it from staying attached to a finished activity.
        mDestroyed = true;
        dismissLoading();
        mLoading = null;
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.show_pass:
                SLog.i(TAG, "mPws.getInputType() = " + mPws.getInputType());

                // The field's state is read from the toggle's own label: while the label shows the
                // "show" string the field is masked, so it is unmasked and the label flips to
                // "hide".
                if (mShowPws.getText().equals(getResources().getString(R.string.pws_show))) {
                    mPws.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mShowPws.setText(R.string.pws_hide);
                } else {
                    mPws.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mShowPws.setText(R.string.pws_show);
                }
                break;
            case R.id.show_confirm_pass:
                // Same label-driven toggle as above, applied to the confirm field.
                if (mShowConfirmPws.getText().equals(getResources().getString(R.string.pws_show))) {
                    mConfirmPws.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mShowConfirmPws.setText(R.string.pws_hide);
                } else {
                    mConfirmPws.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mShowConfirmPws.setText(R.string.pws_show);
                }
                break;

            case R.id.create_account:
                SLog.i(TAG, "on Create account clicked");

                // Clear error message on every attempt
                mErrorMsg.setText("");
                // The dialog is shown before validation, so the failing path below must dismiss it
                // again.
                showLoading();
                if (!validAccount()) {
                    dismissLoading();
                    break;
                }
                // Sign up a new user account.
                AuthManager.getInstance()
                        .signup(CreateAccountActivity.this,
                                mEmail.getText().toString(),
                                mPws.getText().toString(),
                                mFirstName.getText().toString(),
                                new AuthManager.AuthCallbackRlt() {
                                    @Override
                                    public void onResponse(int result, String error_message) {
                                        // The dialog closes for every result; a result other than
                                        // the two constants does nothing beyond that.
                                        dismissLoading();
                                        if (result == AuthManager.RESULT_SIGNUP_SUCCESS) {
                                            Toast.makeText(CreateAccountActivity.this,
                                                    "Sign up succeed !!", Toast.LENGTH_SHORT).show();
                                            Intent loginIntent = new Intent(CreateAccountActivity.this, LoginActivity.class);
                                            // For check email verify status
                                            loginIntent.putExtra("extras_email_not_verified_msg",
                                                    mEmail.getText().toString());
                                            startActivity(loginIntent);
                                            // Finishing removes the sign-up screen, so going back
                                            // from login does not return to it.
                                            CreateAccountActivity.this.finish();
                                        }

                                        // The error text is written only while the activity is
                                        // still alive.
                                        if (result == AuthManager.RESULT_SIGNUP_FAILED && !mDestroyed) {
                                            SLog.i(TAG, "Sign up failed !! ");
                                            mErrorMsg.setText(error_message);
                                            return;
                                        }
                                    }
                                });
                break;

            default:
                break;
        }
    }

}
