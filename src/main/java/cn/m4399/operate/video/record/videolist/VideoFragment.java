/*
 * Base screen for a grid of recorded videos. A subclass supplies the storage query, item layout,
 * holder class and a type number; this class builds the list, selection mode and batch delete
 * around them. initView keeps rows whose mp4 exists in dataList, with a parallel mCheckList of
 * selection flags. It then wires the adapter, item clicks (open the editor or toggle a checkbox),
 * the delete button and the select-all box. deleteCount counts true flags and drives drawDelete,
 * and refresh re-syncs both lists with storage 800 ms after each later resume. Thumbnails are
 * shared with VideoViewHolder through the static LruCache and decode options.
 */
package cn.m4399.operate.video.record.videolist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.component.notch.NotchScreenCompat;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.edit.ApiVideoEdit;
import cn.m4399.operate.video.record.container.ApiRecordImpl;
import cn.m4399.operate.video.record.storage.StorageModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class VideoFragment extends AbsFullScreenFragment {

    /**
     * True while selection mode is on. The checkboxes, the bottom edit bar, the grid's bottom
     * margin and the edit item's text all follow it.
     */
    boolean visible;
    /**
     * Rows shown by the grid, kept index-aligned with mCheckList. Every removal uses paired
     * iterators so both lists shrink together.
     */
    List<StorageModel> dataList = new ArrayList<>();
    AlAdapter<StorageModel> adapter;
    /**
     * Static count of stored records of this fragment's kind whose mp4 exists. drawOther sets it
     * and DraftsViewHolder reads it for the last-row divider.
     */
    static int size;
    private List<Boolean> mCheckList = new ArrayList<>();
    private boolean mFirstLoad;

    private GridView mGridView;
    private TextView mTvDelete;
    private CheckBox mCbAllSelect;

    /**
     * Number of checked rows. It is static, so all VideoFragment instances share it; initData and
     * a confirmed delete reset it to 0.
     */
    private static int deleteCount;
    /**
     * Thumbnail cache keyed by thumbnail path and sized in KB. initCache creates it and onDestroy
     * clears it, and VideoViewHolder recreates it when it is null.
     */
    static LruCache<String, Bitmap> sLruCache;
    static BitmapFactory.Options options;

    public abstract int type();

    public abstract Class<? extends AlViewHolder<StorageModel>> holderClass();

    /**
     * Returns every stored record of this kind, including ones whose mp4 is gone; callers filter
     * with isMp4Exist.
     */
    public abstract StorageModel[] video();

    public abstract int layoutId();

    /**
     * 初始化缩略图缓存
     */
    static void initCache() {
        // Capacity is a quarter of the max heap in KB, and sizeOf also reports KB. For example, a
        // 256 MB heap gives a 65536 KB cache, and a 320x180 ARGB bitmap (1280 row bytes) counts as
        // 225.
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = memClass / 4;
        sLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return (value.getRowBytes() * value.getHeight()) / 1024;
            }
        };
    }

    /**
     * Rebuilds both lists from video(), adding a false flag for each kept row so that index i in
     * dataList always matches flag i in mCheckList.
     */
    private void initData() {
        dataList = new ArrayList<>();
        mCheckList = new ArrayList<>();
        deleteCount = 0;
        for (StorageModel video : video()) {
            if (record().storage.isMp4Exist(video)) {
                dataList.add(video);
                mCheckList.add(false);
            }
        }
        // Each call replaces the shared cache with a new empty one.
        VideoFragment.initCache();
        options = new BitmapFactory.Options();
        // A sample size of 4 decodes thumbnails at a quarter of their width and height, one
        // sixteenth of the pixels.
        options.inSampleSize = 4;
        visible = false;
    }

    /**
     * Shows the checked count on the delete button with an active green style, or the plain label
     * in grey when nothing is checked.
     */
    private void drawDelete() {
        if (deleteCount > 0) {
            mTvDelete.setText(Res.getString(R.string.m4399_record_video_delete_count,
                    deleteCount));
            mTvDelete.setBackgroundResource(R.drawable.m4399_ope_ripple_r4_green);
            mTvDelete.setTextColor(Color.WHITE);
        } else {
            mTvDelete.setText(R.string.m4399_record_video_delete);
            mTvDelete.setBackgroundResource(R.drawable.m4399_ope_shape_r4_gray);
            mTvDelete.setTextColor(Color.BLACK);
        }

        // Syncs the select-all box: it is checked only when every row is checked (3 of 3) and
        // unchecked when none or only some are (2 of 3). That box reacts to clicks, not state
        // changes, so setChecked here does not touch deleteCount.
        if (deleteCount > 0 && deleteCount == dataList.size() && !mCbAllSelect.isChecked()) {
            mCbAllSelect.setChecked(true);
        } else if (deleteCount <= 0 || (deleteCount != dataList.size() && mCbAllSelect.isChecked())) {
            mCbAllSelect.setChecked(false);
        }
    }

    /**
     * Toggles selection mode. With reset true, as from the edit item, it also unchecks every
     * attached checkbox; false keeps them as they are.
     */
    void drawEdit(boolean reset) {
        // 只有编辑时没有数据，重置才直接返回，增加查看状态
        if (dataList.size() <= 0 && reset) {
            return;
        }

        // Reads the current mode from the first indicator found in the grid. A hidden checkbox
        // turns selection on; a shown one, or none at all, turns it off.
        boolean hasCheckBox = mGridView.findViewById(R.id.m4399_record_video_indicator) != null
                && mGridView.findViewById(R.id.m4399_record_video_indicator).getVisibility()
                == View.GONE;

        if (hasCheckBox) {
            visible = true;
        } else {
            visible = false;
        }
        setText(R.id.m4399_record_id_nav_tv_edit,
                Res.getString(visible ? R.string.m4399_action_cancel : R.string.m4399_record_video_edit));

        // Only attached child views change here; rows scrolled in later take their visibility from
        // getView, which reads visible.
        for (int i = 0; i < mGridView.getChildCount(); i++) {
            View itemView = mGridView.getChildAt(i);
            CheckBox item = itemView.findViewById(R.id.m4399_record_video_indicator);
            item.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Unchecking goes through the adapter's change listener, which clears the flag and
            // lowers deleteCount for each row that was checked.
            if (visible && reset) {
                item.setChecked(false);
            }
        }
        setVisible(R.id.m4399_record_video_rl_edit, visible);
        // 没有数据时需要恢复成查看状态且不弹出选择框删除
        if (dataList.size() == 0) {
            setVisible(R.id.m4399_record_video_rl_edit, false);
        }
        // Sets the grid's bottom margin and the delete button to match the new mode.
        setMargin();
        drawDelete();
    }

    /**
     * Styles a navigation text item from a count. A count of 0 makes it unclickable, grey and
     * without the ripple background; the edit item also switches between edit and cancel text by
     * visible.
     */
    void drawNav(int size, int id) {
        TextView tv = (TextView) findViewById(id);
        boolean noData = size == 0;
        tv.setClickable(!noData);
        tv.setTextColor(Res.getColor(noData ? R.color.m4399_ope_color_bbbbbb : R.color.m4399_ope_color_333333));
        tv.setBackground(noData ? null : Res.getDrawable(R.drawable.m4399_ope_support_ripple_border_radius_grey));
        if (id == R.id.m4399_record_id_nav_tv_edit) {
            tv.setText(Res.getString(
                    (noData || !visible) ? R.string.m4399_record_video_edit : R.string.m4399_action_cancel
            ));
        }
    }

    /**
     * Recounts stored records whose mp4 exists into the static size. If storage holds more than
     * dataList, the first record of video() is put at the top with a false flag. Only one row is
     * added per call: for example, size 5 against 4 rows adds video()[0].
     */
    void drawOther() {
        size = 0;
        for (StorageModel video : video()) {
            if (record().storage.isMp4Exist(video)) {
                size++;
            }
        }
        if (size > dataList.size()) {
            dataList.add(0, video()[0]);
            mCheckList.add(0, false);
        }
    }

    /**
     * Walks both lists together. It drops a row whose mp4 is gone, deleting its storage record
     * too, or whose stored type has changed. deleteCount is lowered for each removed row that was
     * checked.
     */
    private void refresh() {
        Iterator<Boolean> it = mCheckList.iterator();
        Iterator<StorageModel> iterator = dataList.iterator();
        while (it.hasNext() && iterator.hasNext()) {
            Boolean checked = it.next();
            StorageModel data = iterator.next();
            boolean isExist = record().storage.isMp4Exist(data);
            if (!isExist) {
                if (checked) {
                    deleteCount--;
                }
                it.remove();
                record().storage.delete(data, true);
                iterator.remove();
            } else {
                StorageModel query = record().storage.queryByMp4(data.mp4());
                // A row whose stored record now has a different type belongs to the other list and
                // is removed from both lists here.
                if (query.type() != type()) {
                    if (checked) {
                        deleteCount--;
                    }
                    it.remove();
                    iterator.remove();
                }
            }
        }

        // With no rows left, the edit bar is hidden instead of restyling a delete button that has
        // nothing to act on.
        if (dataList.size() == 0) {
            setVisible(R.id.m4399_record_video_rl_edit, false);
        } else {
            drawDelete();
        }

        setVisible(R.id.m4399_record_video_empty_content, dataList.size() == 0);

        drawNav(dataList.size(), R.id.m4399_record_id_nav_tv_edit);
        drawOther();
        // Notifying the adapter also fires MyVideoFragment's observer, which runs refreshDraft.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reserves 48 dp at the bottom of the grid while selecting, where the bottom delete bar is
     * shown, and removes it otherwise.
     */
    private void setMargin() {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) mGridView.getLayoutParams();
        int bottom = Res.dip2px(visible ? 48 : 0);
        params.setMargins(
                params.leftMargin, params.topMargin, params.rightMargin, bottom);
        mGridView.setLayoutParams(params);
    }

    protected void initView() {
        // Forces portrait for the list; MyVideoFragment restores the game's orientation when
        // backing out.
        setOrientation(Configuration.ORIENTATION_PORTRAIT);
        NotchScreenCompat.supportActivity(getActivity());
        // 首次加载时跳过 onResume 中的刷新
        mFirstLoad = true;
        // Must come before the adapter is built, because the adapter keeps the dataList reference
        // that initData replaces.
        initData();

        mGridView = (GridView) findViewById(R.id.m4399_record_video_grid_videos);

        adapter = new AlAdapter<StorageModel>(mGridView, dataList, holderClass(), layoutId()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                CheckBox checkBox = view.findViewById(R.id.m4399_record_video_indicator);
                checkBox.setVisibility(visible ? View.VISIBLE : View.GONE);
                checkBox.setOnCheckedChangeListener(null);
                // When position equals mCheckList.size(), dataList has a row with no flag yet.
                // Appending a false flag keeps get(position) below in range.
                if (position == mCheckList.size()) {
                    mCheckList.add(false);
                }
                checkBox.setChecked(mCheckList.get(position));
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // position is captured per bind, so the listener writes the flag of the
                        // row currently shown in this view.
                        mCheckList.set(position, isChecked);
                        if (isChecked) {
                            deleteCount += 1;
                        } else {
                            deleteCount -= 1;
                        }
                        drawDelete();
                    }
                });
                return view;
            }
        };
        mGridView.setAdapter(adapter);
        // 设置为点击时的颜色透明
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap toggles the row's checkbox, and its change listener
                // updates the flag and count.
                if (visible) {
                    CheckBox checkBox = view.findViewById(R.id.m4399_record_video_indicator);
                    checkBox.setChecked(!checkBox.isChecked());
                } else if (AlChecker.isActivityValid(getActivity())) {
                    long currentTime = SystemClock.elapsedRealtime();
                    // 解决快速点击造成重复打开编辑界面问题
                    if (currentTime - lastClickTime > 1000L) {
                        Activity activity = getActivity();
                        String videoPath = dataList.get(position).mp4();
                        String fileOut = record().storage.output();
                        // Opens the editor with the row's mp4 path and the storage output path.
                        ApiVideoEdit.edit(activity, videoPath, fileOut);
                    }
                    // Updated even on ignored taps, so taps that keep arriving less than 1000 ms
                    // apart stay ignored.
                    lastClickTime = currentTime;
                }
            }
        });

        // 底部删除按钮，监听删除后对应的逻辑判断
        mTvDelete = (TextView) findViewById(R.id.m4399_ope_record_video_delete);
        mTvDelete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button does nothing until at least one row is checked.
                        if (deleteCount > 0) {
                            showDelete(adapter);
                        }
                    }
                }
        );

        mCbAllSelect = (CheckBox) findViewById(R.id.m4399_record_video_all_select);
        mCbAllSelect.setOnClickListener(new View.OnClickListener() {
            boolean isChecked;
            CheckBox checkItem;

            @Override
            public void onClick(View v) {
                // The box has already toggled itself. Its new state goes to each attached
                // checkbox, whose listeners adjust deleteCount one by one. deleteCount is then set
                // to the exact total, and every flag is set, covering rows not currently attached.
                isChecked = mCbAllSelect.isChecked();
                for (int i = 0; i < mGridView.getChildCount(); i++) {
                    checkItem = mGridView.getChildAt(i).findViewById(R.id.m4399_record_video_indicator);
                    checkItem.setChecked(isChecked);
                }
                if (isChecked) {
                    deleteCount = mCheckList.size();
                } else {
                    deleteCount = 0;
                }
                drawDelete();
                int i = 0;
                while (i < mCheckList.size()) {
                    mCheckList.set(i, isChecked);
                    i++;
                }
            }
        });
        setVisible(R.id.m4399_record_video_empty_content, dataList.size() == 0);
    }

    /**
     * Asks for confirmation before deleting. Cancel only dismisses the dialog, so the checked rows
     * and deleteCount are unchanged.
     */
    private void showDelete(final AlAdapter<StorageModel> adapter) {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(),
                new AbsDialog.Builder()
                        .title(R.string.m4399_record_video_is_delete_title)
                        .negativeButton(R.string.m4399_action_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .positiveButton(R.string.m4399_record_video_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes each checked row together with its flag, and deletes its
                                // storage record.
                                Iterator<Boolean> it = mCheckList.iterator();
                                Iterator<StorageModel> iterator = dataList.iterator();
                                while (it.hasNext() && iterator.hasNext()) {
                                    boolean checked = it.next();
                                    StorageModel data = iterator.next();
                                    if (checked) {
                                        it.remove();
                                        record().storage.delete(data, true);
                                        iterator.remove();
                                    }
                                }
                                deleteCount = 0;
                                // Passing false toggles the mode without unchecking boxes, since
                                // checked rows are already gone.
                                drawEdit(false);
                                drawNav(dataList.size(), R.id.m4399_record_id_nav_tv_edit);
                                drawOther();
                                setVisible(R.id.m4399_record_video_empty_content, dataList.size() == 0);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        }),
                R.string.m4399_record_video_is_delete_content);
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows initView, which already loaded fresh data. Only later resumes
        // refresh, after 800 ms through record().postDelay.
        if (!mFirstLoad) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            };
            record().postDelay(run, 800L);
        }
        mFirstLoad = false;
    }

    @Override
    public void onDestroy() {
        // Drops the shared cache; VideoViewHolder recreates it if rows are bound again afterwards.
        if (sLruCache != null) {
            sLruCache.evictAll();
            sLruCache = null;
        }
        super.onDestroy();
    }

    /**
     * All storage access and delayed posts in the list go through this singleton.
     */
    ApiRecordImpl record() {
        return ApiRecordImpl.singleton();
    }
}
