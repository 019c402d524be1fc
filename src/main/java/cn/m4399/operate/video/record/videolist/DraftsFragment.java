/*
 * Shows the saved draft videos in the grid built by VideoFragment. It supplies the draft query
 * from storage, the draft item and page layouts, type 1, and a row holder that adds the last-edit
 * time and a divider. initView first lets the base class load the rows and build the grid. It then
 * wires the navigation bar so the edit item toggles selection mode and the back arrow goes back.
 * Finally it greys out the edit item when there are no rows, and lets drawOther recount the stored
 * drafts.
 */
package cn.m4399.operate.video.record.videolist;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.video.record.storage.StorageModel;

public class DraftsFragment extends VideoFragment {

    @Override
    public int type() {
        // VideoFragment.refresh compares this number with each row's stored type, and drops rows
        // whose stored type is no longer 1 from this list.
        return 1;
    }

    @Override
    public StorageModel[] video() {
        return record().storage.queryDraft();
    }

    @Override
    public int layoutId() {
        return R.layout.m4399_record_list_drafts_item;
    }

    @Override
    public Class<? extends AlViewHolder<StorageModel>> holderClass() {
        return DraftsViewHolder.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_record_list_drafts_fragment;
    }

    protected void initView() {
        // Must run before drawNav below, because it fills dataList and sets up the grid that the
        // navigation handlers read.
        super.initView();
        new Navigation(mRootView)
                .title(R.string.m4399_record_my_video_drafts)
                .toolsLayout(
                        R.layout.m4399_record_list_nav_right_multiple_text,
                        new Navigation.ToolItem(R.id.m4399_record_id_nav_tv_edit,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        drawEdit(true);
                                    }
                                })
                )
                .backAction(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onActivityBackPressed();
                            }
                        }
                );
        drawNav(dataList.size(), R.id.m4399_record_id_nav_tv_edit);
        drawOther();
    }

    private static class DraftsViewHolder extends VideoViewHolder {

        private TextView tvUpdate;
        private View divider;

        @Override
        protected void setItems(View view) {
            super.setItems(view);
            tvUpdate = (TextView) view.findViewById(R.id.m4399_record_drafts_item_edit_time);
            divider = view.findViewById(R.id.m4399_id_divider);
        }

        @Override
        protected void useModel(int position, StorageModel model) {
            super.useModel(position, model);
            // update() is shown as a date-time string with the pattern given to AlText.toDate.
            tvUpdate.setText(AlText.toDate(model.update(), "yyyy-MM-dd HH:mm:ss"));
            // Hides the divider only on the last row. size is the static count of existing drafts
            // set by drawOther in initView, so with 3 drafts only position 2 loses its divider.
            divider.setVisibility((position == size - 1) ? View.GONE : View.VISIBLE);
        }
    }
}
