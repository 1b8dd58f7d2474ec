/*
 * Shows the message that the host MessageDetailActivity holds, so the cast requires that host. The
 * title goes to a text view and the body to a zoomable web view, and the message is then marked
 * READ through NetManager. A null message leaves both views empty and sends no update.
 */
package com.alravia.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alravia.android.bean.MessageBean;
import com.alravia.android.enu.MessageStatus;
import com.alravia.android.net.NetManager;

public class MessageDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messagedetail, container, false);

        TextView tvTitle = (TextView) view.findViewById(R.id.messagedetailTVtitle);
        WebView wv = (WebView) view.findViewById(R.id.messagedetailWV);
        // Zoom controls are enabled before any content loads, so they apply to URL, HTML and
        // plain-text bodies alike.
        wv.getSettings().setBuiltInZoomControls(true);

        MessageBean message = ((MessageDetailActivity) this.getActivity()).getMessage();
        if (message != null) {
            tvTitle.setText(message.getTitle());
            String text = message.getText();
            if (text != null) {
                // Text starting with "http" loads as a URL, "<html>" or any "</" as HTML, and
                // anything else as plain text, both as they are (loadData would read them
                // URL-encoded). Null text leaves the view blank.
                if (text.startsWith("http")) {
                    wv.loadUrl(text);
                } else if (text.startsWith("<html>") || text.contains("</")) {
                    wv.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
                } else {
                    wv.loadDataWithBaseURL(null, text, "text/plain", "UTF-8", null);
                }
            }
            // No callback message is passed and nothing here waits for the result; the update is
            // sent on each view creation, for example again after a rotation.
            NetManager.getInstance(this.getActivity()).updateMessage(null, message.getId(), MessageStatus.READ);
        }

        return view;
    }
}
