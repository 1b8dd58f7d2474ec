package com.alravia.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.alravia.android.R;

/**
 * Shows the dialog when gps or server is not available
 */
public class GpsServerAlertDialog extends DialogFragment implements View.OnClickListener {

    // UI
    private ViewGroup vgGps, vgServer;

    // Data
    private boolean showGps, showServer, closedByUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Retained across configuration changes, so showGps, showServer and closedByUser keep
        // their values.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_dialog_gps_server_alert, container);
        // Back and outside touches cannot close the dialog; only the close-app button dismisses
        // it, and that sets closedByUser.
        setCancelable(false);

        vgGps = (ViewGroup) v.findViewById(R.id.dialoggpsserveralertLLgps);
        vgServer = (ViewGroup) v.findViewById(R.id.dialoggpsserveralertLLserver);

        v.findViewById(R.id.dialoggpsserveralertBTcloseapp).setOnClickListener(this);

        // Applies flags passed to update() before the view existed.
        update(showGps, showServer);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, so this happens here rather
        // than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * Updates the info of gps and server
     * 
     * @param gps - showed if is true
     * @param server - showed if is true
     */
    public void update(boolean gps, boolean server) {

        showGps = gps;
        showServer = server;

        // If the fragment is not added, only the flags are stored, and onCreateView applies them
        // later.
        if (isAdded()) {

            if (gps) {
                vgGps.setVisibility(ViewGroup.VISIBLE);
            } else {
                vgGps.setVisibility(ViewGroup.GONE);
            }

            if (server) {
                vgServer.setVisibility(ViewGroup.VISIBLE);
            } else {
                vgServer.setVisibility(ViewGroup.GONE);
            }
        }
    }

    /**
     * Button close app is clicked
     */
    @Override
    public void onClick(View v) {
        // Set before dismiss() so a caller reading isClosedByUser() after dismissal sees true.
        closedByUser = true;
        dismiss();
    }

    /**
     * @return the closedByUser
     */
    public boolean isClosedByUser() {
        return closedByUser;
    }

    /**
     * Indicates if dialog can be shown
     * 
     * @return true if gps or server info is to be shown
     */
    public boolean isShowable() {
        // False when neither section would be visible.
        return showGps || showServer;
    }
}
