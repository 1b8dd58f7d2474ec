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

/**
 * Must be hosted by MessageDetailActivity; the cast fails in any other activity.
 */
public class MessageDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messagedetail, container, false);

        TextView tvTitle = (TextView) view.findViewById(R.id.messagedetailTVtitle);
        WebView wv = (WebView) view.findViewById(R.id.messagedetailWV);
        wv.getSettings().setBuiltInZoomControls(true);

        MessageBean m = ((MessageDetailActivity) this.getActivity()).getMessage();
        if (m != null) {
            tvTitle.setText(m.getTitle());
            String t = m.getText();
            if (t != null) {
                // Text starting with "http" loads as a URL, "<html>" or any "</" as HTML, and
                // anything else as plain text, both as they are (loadData would read them
                // URL-encoded). Null text leaves the view blank.
                if (t.startsWith("http")) {
                    wv.loadUrl(t);
                } else if (t.startsWith("<html>") || t.contains("</")) {
                    wv.loadDataWithBaseURL(null, t, "text/html", "UTF-8", null);
                } else {
                    wv.loadDataWithBaseURL(null, t, "text/plain", "UTF-8", null);
                }
            }
            // Marks the message READ with no reply message, each time the view is created.
            NetManager.getInstance(this.getActivity()).updateMessage(null, m.getId(), MessageStatus.READ);
        }

        return view;
    }
}
