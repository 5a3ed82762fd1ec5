/*
 * Turns each Payment in a list into a row view. getView inflates the row layout passed to the
 * constructor and fills its order number, fee, time and status text from the item. It hides the
 * status image when the status reads as unpaid.
 */
package com.brinoren.linkcn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class PaymentAdapter extends ArrayAdapter {
    private final int resourceId;

    public PaymentAdapter(Context context, int textViewResourceId, List<Payment> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Payment payment = (Payment) getItem(position); // 获取当前项的Payment实例
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
        TextView tvOrdernumber = view.findViewById(R.id.tvOrdernumber);
        TextView tvFee = view.findViewById(R.id.tvOrderfee);
        TextView tvTime = view.findViewById(R.id.tvOrdertime);
        TextView tvStatus = view.findViewById(R.id.tvOrderstatus);
        ImageView ivStatus=view.findViewById(R.id.ivPaymentstatus);
        tvOrdernumber.setText(payment.getOrdernumber());
        tvFee.setText(payment.getFee());
        tvTime.setText(payment.getPaytime());
        String status=payment.getPaystatus();
        // Only the exact unpaid string hides the icon. Every other status, including unknown ones,
        // leaves the image at its layout visibility.
        if(status.equals("未支付")){
            ivStatus.setVisibility(View.GONE);
        }
        tvStatus.setText(status);
        return view;
    }
}
