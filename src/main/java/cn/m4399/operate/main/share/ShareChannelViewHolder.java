/*
 * Holds the icon and label views of one share channel cell and fills them from a
 * ShareModel.ItemEntity.
 */
package cn.m4399.operate.main.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.adapter.AlViewHolder;

class ShareChannelViewHolder extends AlViewHolder<ShareModel.ItemEntity> {
    private ImageView ivChannel;
    private TextView tvChannel;

    /**
     * Looks up both child views once per inflated cell; useModel relies on these fields, so it can
     * only run after this.
     */
    @Override
    protected void setItems(View view) {
        ivChannel = (ImageView) view.findViewById(R.id.m4399_ope_share_item_iv);
        tvChannel = (TextView) view.findViewById(R.id.m4399_ope_share_item_tv);
    }

    /**
     * model.icon is used as a drawable resource id and model.name as the label text.
     */
    @Override
    protected void useModel(int position, ShareModel.ItemEntity model) {
        ivChannel.setImageResource(model.icon);
        tvChannel.setText(model.name);
    }

}
