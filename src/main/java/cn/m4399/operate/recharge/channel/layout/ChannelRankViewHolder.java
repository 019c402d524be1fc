/*
 * Binds one channel rank to a list row: icon, name, a radio image and the status label drawn by
 * the row's own ChannelLabelInflator. Unsupported ranks are dimmed to half opacity, and the entry
 * whose id is "0" shows its name together with the value from getYouBi.
 */
package cn.m4399.operate.recharge.channel.layout;

import android.graphics.Color;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.network.NetworkImageView;

class ChannelRankViewHolder extends AlViewHolder<ChannelRank> {
    NetworkImageView ivIco;
    TextView tvName;
    FrameLayout labelContainer;
    ImageView ivSelected;
    ChannelLabelInflator labelInflator;

    /**
     * A negative value falls back to the bare name. Zero or more gives a two-part span, with the
     * name at 14sp and the formatted value at 12sp, each in its own colour.
     */
    private CharSequence buildYoubiText(String name) {
        int money = (int) ApiRecharge.singleton().getYouBi();
        return money > -1
                ? AlText.spanFormat(R.string.m4399_ope_pay_channel_youbi_name_formatter, new Pair<>(name,
                new CharacterStyle[]{
                        new ForegroundColorSpan(Color.parseColor("#de000000")),
                        new AbsoluteSizeSpan(sp2px(14))}),
                new Pair<>(Res.getString(R.string.m4399_ope_pay_channel_youbi_value_formatter, money),
                        new CharacterStyle[]{
                                new ForegroundColorSpan(Color.parseColor("#66000000")),
                                new AbsoluteSizeSpan(sp2px(12))}))
                : name;
    }

    /**
     * Converts sp to pixels with the current display metrics, so 14sp at a scaled density of 2
     * gives 28px; any fraction is truncated.
     */
    private static int sp2px(int size) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                size, Res.resource().getDisplayMetrics());
    }

    @Override
    protected void setItems(View root) {
        ivIco = (NetworkImageView) root.findViewById(R.id.m4399_ope_pay_channel_ico);
        tvName = (TextView) root.findViewById(R.id.m4399_ope_pay_channel_name);
        labelContainer = (FrameLayout) root.findViewById(R.id.m4399_ope_pay_channel_label_container);
        ivSelected = (ImageView) root.findViewById(R.id.m4399_ope_pay_channel_radio);
        // One label inflator per holder, reused for every model bound to it.
        labelInflator = new ChannelLabelInflator();
    }

    @Override
    protected void useModel(int position, ChannelRank model) {
        boolean supported = model.supported();
        ivIco.setAlpha(supported ? 1.0f : 0.5f);
        tvName.setAlpha(supported ? 1.0f : 0.5f);
        ivSelected.setAlpha(supported ? 1.0f : 0.5f);

        this.ivIco.setImageUrl(model.iconUrl);

        final CharSequence nickname;
        // "0" means that the youbi checked.
        if (model.id().equals("0")) {
            nickname = buildYoubiText(model.name);
        } else {
            nickname = model.name;
        }
        this.tvName.setText(nickname);

        // Drawn last, so the label reflects the rank's current maintenance and support state on
        // each bind.
        this.labelInflator.inflate(labelContainer, model);
    }
}
