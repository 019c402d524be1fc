/*
 * Adapts lists of ShareModel.ItemEntity to a grid or list view by passing everything to AlAdapter
 * unchanged, so each cell is built from the given view holder class and layout id.
 */
package cn.m4399.operate.main.share;

import android.widget.AbsListView;

import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;

import java.util.List;

class ShareAdapter extends AlAdapter<ShareModel.ItemEntity> {
    ShareAdapter(AbsListView gridView, List<ShareModel.ItemEntity> list,
                 Class<? extends AlViewHolder<ShareModel.ItemEntity>> viewHolder, int layoutId) {
        super(gridView, list, viewHolder, layoutId);
    }
}
