/*
 * Binds each Link to a row that shows its title, ping time and a check mark, and handles taps on
 * rows. A tap on a reachable line records the row, saves the line through MyUtil.saveDefaultLink
 * and broadcasts the "ChangeLinkActivity" action with a "what" extra, which closes that screen. A
 * tap on a timed-out line only shows a dialog and changes nothing.
 */
package com.brinoren.linkcn.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinoren.linkcn.Model.Link;
import com.brinoren.linkcn.R;
import com.brinoren.linkcn.Utils.MyUtil;

import java.util.List;

/**
 * 高速专线适配器
 */
public class LinksAdapter extends BaseAdapter<Link> {
    private Context context;
    /**
     * Row index tapped in this adapter; -1 means no tap yet, and then the check mark follows each
     * Link's own selected flag.
     */
    private int pos = -1;

    public LinksAdapter(Context context, List<Link> links) {
        this.context = context;
        addData(links);
    }
    /**
     * 切换了服务器,刷新列表
     *
     * @param pos 选中的位置
     */
    private void refresh(int pos) {
        // Rebinds every row, so the old check mark is cleared and the new one is drawn.
        this.pos = pos;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.link_inflate, parent, false);
        return new LinkHolder(view);
    }

    @Override
    public void bindHolder(final RecyclerView.ViewHolder holder, final int position, final Link data) {
        if (holder instanceof LinkHolder) {
            ((LinkHolder) holder).title.setText(data.getTitle());//线路名称
            ((LinkHolder) holder).time.setText(TextUtils.isEmpty(data.getTime()) ? "超时" : data.getTime() + "ms");//ping值
            // The time label doubles as state. An empty time shows "超时"; otherwise "35", for
            // example, shows "35ms". The click handler decides by comparing the label text with
            // "超时", not by reading the Link.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((LinkHolder) holder).time.getText().equals("超时")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage("服务器连接超时,请选择其它线路")
                                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        builder.show();
                    } else {
                        //刷新列表
                        refresh(position);
                        //保存到SharedPreferences
                        MyUtil.saveDefaultLink(context, data);
                        //关闭设置的切换服务器界面
                        Intent intent = new Intent();
                        // The action and extra must match the receiver filter in
                        // ChangeLinkActivity, which finishes on seeing the "what" key.
                        intent.setAction("ChangeLinkActivity");
                        intent.putExtra("what", "close");
                        context.sendBroadcast(intent);
                    }
                }
            });

            //显示选中标记
            if (pos >= 0 && pos == position) {
                //选中的线路
                ((LinkHolder) holder).choice.setVisibility(View.VISIBLE);
            } else {
                ((LinkHolder) holder).choice.setVisibility(View.GONE);
                // Example: before any tap, pos is -1, so a row whose Link is selected shows the
                // mark. After a tap on row 0, pos is 0 and only row 0 shows it, whatever the flags
                // say.
                if (pos < 0 && data.isSelected()) {
                    ((LinkHolder) holder).choice.setVisibility(View.VISIBLE);
                } else {
                    ((LinkHolder) holder).choice.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Caches the title, time and check-mark views of one inflated link_inflate row.
     */
    public class LinkHolder extends MyHolder {
        private TextView title;
        private TextView time;
        private ImageView choice;

        public LinkHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.link_inflate_title);
            time = itemView.findViewById(R.id.link_inflate_time);
            choice = itemView.findViewById(R.id.link_inflate_choice);
        }
    }
}
