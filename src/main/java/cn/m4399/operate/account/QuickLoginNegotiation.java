/*
 * Shows a dialog listing the accounts tied to a phone number so the user can pick one. onCreate
 * puts the phone in the title and the candidate count in the tip, then binds the list through
 * AlAdapter, with ViewHolder filling each row. Tapping a row's login button calls onSelected on
 * that candidate and dismisses the dialog. The close icon calls cancel, which runs any cancel
 * listener set by the caller. Dismissing after a selection does not trigger that cancel listener.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.account.onekey.api.AccountCandidate;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

class QuickLoginNegotiation extends AlertDialog {
    /**
     * Shown as the title exactly as received; no masking is done here.
     */
    private final String desensitizedPhone;
    /**
     * The same list backs the adapter and the click handlers, so an adapter position indexes it
     * directly.
     */
    private final List<AccountCandidate> candidates;

    public QuickLoginNegotiation(Context context, String phone, List<AccountCandidate> candidates) {
        super(context, R.style.m4399_Theme_Dialog_Base);
        this.desensitizedPhone = phone;
        this.candidates = candidates;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m4399_ope_quick_auth);

        // Set texts info
        TextView phone = (TextView) findViewById(R.id.m4399_ope_id_tv_title);
        phone.setText(desensitizedPhone);
        TextView tvChoiceAccount = (TextView) findViewById(R.id.m4399_ope_id_tv_content);
        tvChoiceAccount.setText(Res.getString(R.string.m4399_ope_account_quick_auth_choice_tip,
                candidates.size()));

        // List item(account) on UI
        ListView lv = (ListView) findViewById(R.id.m4399_ope_id_lv);
        // Blank footer, make space with bottom
        View footer = new LinearLayout(getContext());
        // Converts 20 dp to pixels for the empty footer's bottom padding. For example, at density
        // 2.0 this gives 40 px of space below the last account.
        footer.setPadding(0, 0, 0, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20,
                getContext().getResources().getDisplayMetrics()));
        lv.addFooterView(footer);
        AlAdapter<AccountCandidate> adapter =
                new AlAdapter<AccountCandidate>(lv,
                        candidates,
                        QuickLoginNegotiation.ViewHolder.class,
                        R.layout.m4399_ope_quick_auth_item) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // The click listener is set again on every getView call, so a recycled row
                        // acts on its current position rather than an old one.
                        View view = super.getView(position, convertView, parent);
                        view.findViewById(R.id.m4399_ope_id_tv_login)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        QuickLoginNegotiation.this.candidates.get(position).onSelected();
                                        QuickLoginNegotiation.this.dismiss();
                                    }
                                });
                        return view;
                    }
                };
        lv.setAdapter(adapter);
        findViewById(R.id.m4399_ope_id_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, unlike the dismiss used after a selection, fires the OnCancelListener
                // set by the caller.
                cancel();
            }
        });
    }

    /**
     * setItems caches a row's views once, and useModel fills them for the candidate at each
     * position.
     */
    private static class ViewHolder extends AlViewHolder<AccountCandidate> {
        private NetworkImageView ivAvatar;
        private TextView tvTitle;
        private TextView tvLatestLabel;

        @Override
        protected void setItems(View view) {
            ivAvatar = (NetworkImageView) view.findViewById(R.id.m4399_ope_id_img_avatar);
            tvTitle = (TextView) view.findViewById(R.id.m4399_ope_id_tv_title);
            tvLatestLabel = (TextView) view.findViewById(R.id.m4399_ope_id_tv_latest_label);
        }

        @Override
        protected void useModel(int position, AccountCandidate model) {
            // The avatar uses the default image both while loading and on error. The loaded bitmap
            // is passed through the rounding transformer before display.
            NetworkImageLoader.newInstance(3)
                    .url(model.avatar())
                    .extraHeaders("referer", "4399")
                    .defaultImageResId(R.drawable.m4399_ope_avatar_default)
                    .errorImageResId(R.drawable.m4399_ope_avatar_default)
                    .transformer(new NetworkImageLoader.Transformer() {
                        @Override
                        public Drawable transform(BitmapDrawable b) {
                            // Transform bitmap to rounded corner drawable
                            Bitmap bitmap = b.getBitmap();
                            RoundedBitmapDrawable c = RoundedBitmapDrawableFactory.create(
                                    Res.resource(), bitmap);
                            // A corner radius equal to the full width is at least half of each
                            // side, so a square avatar is drawn as a circle.
                            c.setCornerRadius(bitmap.getWidth());
                            c.setAntiAlias(true);
                            c.setDither(true);
                            return c;
                        }
                    }).into(ivAvatar);
            tvTitle.setText(model.nick());
            // Only the first row shows the latest label. INVISIBLE rather than GONE keeps the
            // label's space, so all rows keep the same layout.
            tvLatestLabel.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
