/*
 * Binds one share-channel entry to a grid cell. setItems caches the icon, name and label views
 * once from the inflated root, and useModel then fills them for each ChannelEntity.
 */
package cn.m4399.operate.video.record.storage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;

class ChannelViewHolder extends AlViewHolder<ChannelViewHolder.ChannelEntity> {
    private ImageView ivChannel;
    private TextView tvChannel;
    private TextView tvChannelLabel;

    @Override
    protected void setItems(View root) {
        ivChannel = root.findViewById(R.id.m4399_ope_share_item_iv);
        tvChannel = root.findViewById(R.id.m4399_ope_share_item_tv);
        tvChannelLabel = root.findViewById(R.id.m4399_ope_share_item_tv_label);
    }

    @Override
    protected void useModel(int i, ChannelEntity channelEntity) {
        ivChannel.setImageResource(channelEntity.pic);
        tvChannel.setText(channelEntity.name);
        // The label appears only on the entry whose name equals the game-store string resource.
        // The match is on displayed text, so any other entry never gets the label.
        tvChannelLabel.setVisibility(channelEntity.name.equals(Res.getString(R.string.m4399_ope_share_game_store)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds a channel's display name and drawable resource id. PublishDialog also compares name to
     * decide which action a click starts.
     */
    static class ChannelEntity {
        String name;
        int pic;

        ChannelEntity(String name, int pic) {
            this.name = name;
            this.pic = pic;
        }
    }
}
