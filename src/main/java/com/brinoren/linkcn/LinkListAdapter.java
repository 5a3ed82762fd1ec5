/*
 * Reaches straight into home's linkPopupWindow and handler fields, so home must have both set
 * before any row is tapped. The adapter keeps the row layout id and inflates it itself instead of
 * relying on ArrayAdapter's default view.
 */
package com.brinoren.linkcn;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brinoren.linkcn.Model.Link;
import com.brinoren.linkcn.Utils.MyUtil;

import java.util.List;

/**
 * Rows of home's line popup: title and ping. Tapping a row makes it the chosen line, closes the
 * popup and tells home (message 6000) to show it.
 */
class LinkListAdapter extends ArrayAdapter<Link> {
    private final HomeActivity home;
    private final int resourceId;

    public LinkListAdapter(HomeActivity home, int resourceId, List<Link> links) {
        super(home, resourceId, links);
        this.home = home;
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Link link = getItem(position);
        // A new row is inflated on every call and convertView is ignored, so nothing carries over
        // from a recycled row.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        ((TextView) view.findViewById(R.id.tvLinkItemTitle)).setText(link.getTitle());
        ((TextView) view.findViewById(R.id.tvLinkItemTime)).setText(TextUtils.isEmpty(link.getTime()) ? "超时" : link.getTime() + "ms");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is saved before the message is sent, so the saved choice is already in
                // place when home handles 6000.
                MyUtil.saveDefaultLink(home, link);
                home.linkPopupWindow.dismiss();
                home.handler.sendEmptyMessage(6000);
            }
        });
        return view;
    }
}
