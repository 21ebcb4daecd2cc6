/*
 * Shows the signed-in user's email on an account settings screen and offers two actions, a
 * password-reset request and sign-out. The view is inflated once and reused; onActivityCreated
 * fills in the email, and onClick sends each tap to one of the two action methods after recording
 * an analytics event. The reset path checks the trimmed email, posts it through RestApi, shows a
 * loading dialog while waiting, and shows a result dialog from the callback. Sign-out asks for
 * confirmation and, when logout succeeds, hands Const.RESULT_SIGN_OUT back to the host activity
 * and finishes it.
 */
package com.quasavo.sentriapp.ui.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasavo.lib.content.ResetPasswordBodyClass;
import com.quasavo.lib.restapi.ResponseObject;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.lib.util.CommonUtil;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.widget.CustomDialog;
import com.quasavo.lib.widget.LoadingDialog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.AuthManager;
import com.quasavo.sentriapp.data.QuasavoUser;
import com.quasavo.sentriapp.util.Const;
import com.quasavo.sentriapp.util.MobileDataCollector;
import com.quasavo.sentriapp.widget.PreferenceOneText;
import com.quasavo.sentriapp.widget.PreferenceTwoText;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "AccountFragment";

    private View mRootView = null;

    private PreferenceTwoText mAccountView = null;
    private PreferenceOneText mChangePasswordView = null;
    private PreferenceOneText mSignOutView = null;
    private AlertDialog mSignoutDialog = null;

    private String mUserEmail = null;
    private LoadingDialog mLoadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept across view recreation and handed back as is. It must first leave
        // any old parent, because a view can have only one parent and the framework would throw
        // when adding it to the new container.
        if(mRootView != null){
            if(mRootView.getParent() != null){
                ((ViewGroup)mRootView.getParent()).removeView(mRootView);
            }
            return mRootView;
        }
        mRootView = inflater.inflate(R.layout.account_fragment, container, false);
        // One loading dialog is made with the view and reused by every reset request.
        mLoadingDialog = new LoadingDialog(getActivity());

        mAccountView = (PreferenceTwoText)mRootView.findViewById(R.id.pref_email);

        mChangePasswordView =
                (PreferenceOneText)mRootView.findViewById(R.id.pref_password);
        // Both rows share this fragment as listener, so onClick tells them apart by reference.
        mChangePasswordView.setOnClickListener(this);

        mSignOutView = (PreferenceOneText)mRootView.findViewById(R.id.pref_sign_out);
        mSignOutView.setOnClickListener(this);

        return mRootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so coming back to this screen from another one records the entry
        // again.
        MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Enter.Setting.ACCOUNT");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mUserEmail is set here, after onCreateView has found mAccountView, and
        // clickForgetPassword reads it later.
        QuasavoUser user = QuasavoUser.getCurrentUser(getActivity());
        mUserEmail = user.getEmail();

        mAccountView.setSummaryText(mUserEmail);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view fall through both checks and do nothing.
        if(v == mSignOutView){
            MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Setting.SIGN_OUT");
            clickSignOut();
        }else if(v == mChangePasswordView) {
            MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Setting.RESET_PASSWORD");
            clickForgetPassword();
        }
    }

    private void clickForgetPassword() {
        final String emailTrimmed = mUserEmail.trim();
        if(CommonUtil.isValidEmail(emailTrimmed)) {
            ResetPasswordBodyClass request = new ResetPasswordBodyClass();
            request.setEmail(emailTrimmed);
            // The request runs asynchronously, and success or failure is called later with the
            // outcome.
            RestApi.oobe().reset_password(request, new Callback<ResponseObject>() {
                @Override
                public void success(ResponseObject responseObject, Response response) {
                    // Both outcomes close the loading dialog before opening their own result
                    // dialog, which only a fragment still on its screen can show.
                    mLoadingDialog.cancel();
                    if (!isAdded()) return;
                    showResetPassword(emailTrimmed);
                    MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Success.RESET_PASSWORD");
                }

                @Override
                public void failure(RetrofitError error) {
                    mLoadingDialog.cancel();
                    if (!isAdded()) return;
                    showErrMessage(R.string.setupwizard_login_forget_password_fail);
                    MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Fail.RESET_PASSWORD");
                }
            });
            // Shown after the request is queued; whichever callback runs cancels it.
            mLoadingDialog.show();
        }else{
            // An invalid address gets an error dialog and no network request.
            showErrMessage(R.string.setupwizard_login_forget_password_email_invalid);
        }
    }

    /**
     * Builds a one-button message dialog with a fixed title and the text of resId, which must be a
     * string resource. The dialog is created before the builder is given its title, content and
     * button, and the OK listener dismisses that created instance.
     */
    protected void showErrMessage(int resId) {
        CustomDialog builder = new CustomDialog(getActivity());
        final Resources res = getResources();
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(res.getString(R.string.setupwizard_login_forget_password_dialog_title));
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_message, null);
        TextView massage = (TextView)view.findViewById(R.id.message_text);
        massage.setText(res.getString(resId));
        builder.addContentView(view);
        builder.setLeftBtnText(res.getString(R.string.btn_ok));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        builder.setBottomButtonVisibility(View.VISIBLE, View.GONE);
        dialog.show();
    }

    /**
     * Same dialog shape as showErrMessage, but the message is formatted with the address the reset
     * was sent to.
     */
    private void showResetPassword(String email) {
        SLog.d(TAG, "showTosDialog");
        CustomDialog builder = new CustomDialog(getActivity());
        final Resources res = getResources();
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(res.getString(R.string.setupwizard_login_forget_password_dialog_title));
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_message, null);
        TextView massage = (TextView)view.findViewById(R.id.message_text);
        // The email fills the format placeholder in the string resource.
        massage.setText(res.getString(R.string.setupwizard_login_forget_password_dialog_content, email));
        builder.addContentView(view);
        builder.setLeftBtnText(res.getString(R.string.btn_ok));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        builder.setBottomButtonVisibility(View.VISIBLE, View.GONE);
        dialog.show();
    }

    /*
     *  LogOut
     */

    private void clickSignOut() {
        SLog.d(TAG, "clickSignOut");
        CustomDialog builder = new CustomDialog(getActivity());
        // Kept in a field so both button listeners can dismiss it; each sign-out tap builds and
        // stores a new dialog.
        mSignoutDialog = builder.create();
        builder.setCustomTitle(getResources().getString(R.string.pref_title_sign_out));
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_pref_list_item, null);
        TextView textView = (TextView) view.findViewById(R.id.item_text);
        textView.setText(R.string.pref_desc_sign_out);
        builder.addContentView(view);

        builder.setLeftBtnText(getResources().getString(android.R.string.cancel));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignoutDialog.dismiss();
            }
        });
        builder.setRightBtnText(getResources().getString(android.R.string.ok));
        builder.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AuthManager.getInstance();
                // Only a successful logout sets the result and finishes the host activity; when it
                // returns false the screen stays open.
                if (AuthManager.logout(getActivity().getApplicationContext())) {
                    getActivity().setResult(Const.RESULT_SIGN_OUT);
                    getActivity().finish();
                }
                // Runs in both cases, so the confirmation never stays on screen after OK.
                mSignoutDialog.dismiss();
            }
        });
        mSignoutDialog.show();
    }
}
