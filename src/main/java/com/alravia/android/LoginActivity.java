/*
 * Signs the user in, either automatically from stored preferences or from the typed phone number
 * and password. onCreate builds the dialogs and the Handler before any login is sent, because
 * every NetManager login call takes its callback Message from that handler. NetManager's reply
 * arrives in handleMessage. That method closes the wait dialog, then opens StatusActivity on
 * success or shows the network or server error dialog. onResume separately checks that Google Play
 * services are usable each time the screen comes back.
 */
package com.alravia.android;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.alravia.android.dialog.ErrorDialog;
import com.alravia.android.dialog.NetErrorDialog;
import com.alravia.android.dialog.WaitDialog;
import com.alravia.android.net.NetManager;
import com.alravia.android.net.NetResponse;
import com.alravia.android.preferences.WTPreferences;
import com.alravia.android.service.WTService;

/**
 * Login screen: the stored login pre-fills the phone field, and a stored password triggers an
 * automatic login; a status 0 reply opens StatusActivity.
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener, Handler.Callback {
    private FragmentManager fm;
    private WaitDialog waitDialog;
    private ErrorDialog errorDialog;
    private NetErrorDialog netErrorDialog;
    private EditText etMsisdn;
    private EditText etPassword;
    private Handler handler;

    /**
     * Sent as Message.what with every login request; handleMessage acts on an OK reply only when
     * it carries this code.
     */
    private static final int NET_CALLBACK_LOGIN = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        fm = this.getSupportFragmentManager();
        // Each dialog is created once per activity instance and shown again for every later
        // request or error.
        errorDialog = new ErrorDialog();
        netErrorDialog = new NetErrorDialog();
        waitDialog = new WaitDialog();

        etMsisdn = (EditText) this.findViewById(R.id.aloginETmsisdn);
        etPassword = (EditText) this.findViewById(R.id.aloginETpassword);

        this.findViewById(R.id.aloginBTlogin).setOnClickListener(this);
        this.findViewById(R.id.aloginTVforgotpassword).setOnClickListener(this);
        this.findViewById(R.id.aloginTVregister).setOnClickListener(this);

        // Must exist before the automatic login below, which obtains its callback message from
        // this handler.
        handler = new Handler(this);

        WTPreferences preferences = WTPreferences.getInstance(getApplicationContext());
        String login = preferences.getLogin();
        if (login != null) {
            etMsisdn.setText(login);
        }

        if (preferences.getPassword() != null) {
            // Reconnect automatically
            if (!WTService.isCreated()) {
                // It will open a new intent on callback ok.
                waitDialog.show(fm, null);
                // Uses the context-only NetManager lookup, unlike onClick, which passes the typed
                // credentials; the reply comes back to handleMessage as a NET_CALLBACK_LOGIN
                // message.
                NetManager.getInstance(getApplicationContext()).login(handler.obtainMessage(NET_CALLBACK_LOGIN));
            } else {
                // Jump to the StatusActivity
                Intent intent = new Intent(this, StatusActivity.class);
                startActivity(intent);
                // Finishing takes the login screen off the back stack, so Back from StatusActivity
                // does not return here.
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check google play services availaibility
        int googleServiceCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Runs on every resume, so the check repeats after the user returns from updating or
        // enabling the services; any code other than SUCCESS asks the library for a dialog.
        switch(googleServiceCode) {
            case ConnectionResult.SUCCESS:
                break;
            default:
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googleServiceCode,this,0);
                // The library can return no dialog for a code, in which case nothing is shown and
                // the screen stays usable.
                if (dialog != null) {
                    dialog.show();
                }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending replies, and handleMessage drops those still in flight, so a late login
        // callback cannot start activities or show dialogs after destruction.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.aloginBTlogin:
                String msisdn = etMsisdn.getText().toString();
                String password = etPassword.getText().toString();
                // Both fields must be non-empty, otherwise the tap does nothing and shows no
                // message.
                if (msisdn != null && msisdn.length() != 0 && password != null && password.length() != 0) {
                    this.waitDialog.show(fm, null);
                    // The typed phone and password go to NetManager here, while the automatic path
                    // in onCreate uses the context-only lookup.
                    NetManager.getInstance(msisdn, password, getApplicationContext()).login(handler.obtainMessage(NET_CALLBACK_LOGIN));
                }
                break;
            case R.id.aloginTVforgotpassword:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.cabapp.example/taxi/t_reset_password.html"));
                startActivity(intent);
                break;
            case R.id.aloginTVregister:
                // The registration link comes from a string resource rather than a fixed address
                // like the reset link above.
                Intent intentReg = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_info)));
                startActivity(intentReg);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages without a NetResponse, or sent to a handler that onDestroy dropped, are ignored
        // but still reported as handled.
        if (msg.getTarget() == handler && msg.obj instanceof NetResponse) {
            NetResponse response = (NetResponse) msg.obj;
            switch(response.getStatus()) {
                case NetResponse.CODE_OK:
                    // Only the login code leads on; an OK reply with any other what value is
                    // ignored.
                    switch (msg.what) {
                        case NET_CALLBACK_LOGIN:
                            waitDialog.dismiss();
                            Intent intent = new Intent(this, StatusActivity.class);
                            startActivity(intent);
                            finish();
                            break;
                        default:
                            break;
                    }
                    break;
                case NetResponse.CODE_NET_ERROR:
                    // Dismissed only when attached, since an error reply can arrive when the wait
                    // dialog is not showing.
                    if (waitDialog.isAdded()) {
                        waitDialog.dismiss();
                    }
                    netErrorDialog.show(fm, null);
                    break;
                default:
                    if (waitDialog.isAdded()) {
                        waitDialog.dismiss();
                    }
                    // Every status other than OK or network error ends here; the dialog receives
                    // the raw status code before it is shown.
                    this.errorDialog.setErrorCode(response.getStatus());
                    errorDialog.show(fm, null);
                    break;
            }
        }
        return true;
    }
}
