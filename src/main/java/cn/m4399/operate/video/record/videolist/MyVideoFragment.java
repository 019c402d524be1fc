/*
 * Shows the user's recorded (origin) videos in VideoFragment's grid with type 0, and adds a drafts
 * item to the navigation bar that opens DraftsFragment. The drafts item is shown only outside
 * selection mode or when the list is empty. It is greyed out unless at least one draft still has
 * its mp4 on disk. refreshDraft recomputes both after every adapter data change and 800 ms after
 * each resume. Backing out restores the game's configured orientation and finishes the activity
 * instead of popping a fragment.
 */
package cn.m4399.operate.video.record.videolist;

import android.database.DataSetObserver;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.video.record.storage.StorageModel;

public class MyVideoFragment extends VideoFragment {

    @Override
    public int type() {
        return 0;
    }

    @Override
    public StorageModel[] video() {
        return record().storage.queryOrigin();
    }

    @Override
    public int layoutId() {
        return R.layout.m4399_record_list_my_video_item;
    }

    @Override
    public Class<? extends AlViewHolder<StorageModel>> holderClass() {
        return VideoViewHolder.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_record_list_my_video_fragment;
    }

    @Override
    protected void initView() {
        super.initView();
        new Navigation(mRootView)
                .title(R.string.m4399_record_menu_my_video)
                .toolsLayout(
                        R.layout.m4399_record_list_nav_right_multiple_text,
                        new Navigation.ToolItem(R.id.m4399_record_id_nav_tv_edit,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        drawEdit(true);
                                        // drawEdit has just flipped visible, so the drafts item
                                        // hides while selecting and returns on cancel.
                                        setVisible(R.id.m4399_record_id_nav_tv_drafts, !visible);
                                    }
                                }
                        ),
                        new Navigation.ToolItem(R.id.m4399_record_id_nav_tv_drafts,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the draft list, which reads the same storage
                                        // singleton through record().
                                        replaceFragment(new DraftsFragment(), true);
                                    }
                                }
                        )
                )
                .backAction(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        }
                );

        // VideoFragment's refresh and delete paths both end with notifyDataSetChanged, so this
        // keeps the drafts item in step after every list change.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshDraft();
            }
        });
        // Greys out and disables the edit item when no recorded video has an existing mp4.
        drawNav(dataList.size(), R.id.m4399_record_id_nav_tv_edit);
    }

    @Override
    public boolean onBackPressed() {
        // 返回游戏时需要设置好方向
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        // Returning true reports the back press as handled, since the activity itself is being
        // finished.
        finishActivity();
        return true;
    }

    public void onResume() {
        super.onResume();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                refreshDraft();
            }
        };
        // Runs on every resume, including the first; the base class posts its own refresh with the
        // same 800 ms delay, but only on later resumes.
        record().postDelay(run, 800L);
    }

    public void refreshDraft() {
        // Example: in selection mode with 3 rows, onlyView is false and the drafts item stays
        // hidden; with 0 rows it shows even if visible is still true.
        boolean onlyView = !visible || dataList.size() == 0;
        setVisible(R.id.m4399_record_id_nav_tv_drafts, onlyView);

        boolean hasDrfat = false;
        // Only drafts whose mp4 exists count, the same filter initData uses for rows; the loop
        // stops at the first one found.
        for (StorageModel draft : record().storage.queryDraft()) {
            if (record().storage.isMp4Exist(draft)) {
                hasDrfat = true;
                break;
            }
        }

        // drawNav checks only whether the count is zero, so 1 or 0 is enough here.
        drawNav(hasDrfat ? 1 : 0, R.id.m4399_record_id_nav_tv_drafts);
    }
}
