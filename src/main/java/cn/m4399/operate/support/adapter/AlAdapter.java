/*
 * Backs an AbsListView with a caller-owned list, building each row through a view holder class
 * that is created by reflection. getView inflates a new row through a fresh holder when no
 * recycled view is given; otherwise it reuses the holder stored as the row's tag. It then sets the
 * row's enabled state and alpha from the optional enable prediction and marks the row's container
 * view selected for the list's checked position, before passing the item to the holder.
 * setDefaultItem and setItemChecked set the list's check state, and getView reads that state back.
 */
package cn.m4399.operate.support.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.Reflect;

import java.util.List;

/**
 * Universal android list view adapter.
 *
 * @param <M> data
 */
public class AlAdapter<M> extends BaseAdapter {
    private final AbsListView container;
    /**
     * Kept by reference, so append adds to the caller's own list.
     */
    private final List<M> dataList;
    /**
     * Instantiated by reflection for each new row; a null instance makes getView return no view.
     */
    private final Class<? extends AlViewHolder<M>> holderClass;
    private final int itemLayoutId;
    // Prediction to check the item enabled/disabled.
    private Prediction<M> enablePredict;

    public AlAdapter(
            AbsListView container, List<M> data,
            Class<? extends AlViewHolder<M>> holder,
            int itemLayoutId
    ) {
        this.container = container;
        this.dataList = data;
        this.holderClass = holder;
        this.itemLayoutId = itemLayoutId;
    }

    public void append(List<M> list) {
        dataList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public M getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an item's id changes when items are inserted before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlViewHolder<M> holder;

        if (convertView == null) {
            holder = Reflect.newInstance(holderClass);
            if (holder == null) {
                // convertView is still null here, so the list receives a null row.
                return convertView;
            }
            convertView = holder.inflate(itemLayoutId);
        } else {
            Object tag = convertView.getTag();
            // A recycled view whose tag is not a holder of this class is returned as it is,
            // without binding.
            holder = holderClass.isInstance(tag) ? holderClass.cast(tag) : null;
        }

        if (holder != null) {
            // Disabled items stay visible but are drawn at 0.8 alpha.
            convertView.setAlpha(isEnabled(position) ? 1f : 0.8f);
            convertView.setEnabled(isEnabled(position));

            // Set the container view (transparent) to be selected when item checked active,
            // Just then list selector can take effect.
            boolean checked = ((AbsListView) parent).getCheckedItemPosition() == position;
            // Layouts without this container id skip the selected state, and the list selector
            // then shows no check.
            View containerView = convertView.findViewById(R.id.m4399_item_view_container);
            if (containerView != null) {
                containerView.setSelected(checked);
            }

            holder.useModel(position, getItem(position));
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Without a prediction, every item counts as enabled.
        return enablePredict == null || enablePredict.test(getItem(position));
    }

    public void setDefaultItem(Prediction<M> predicate) {
        // Only the first item that is both enabled and matching is checked; for items [A, B, C]
        // with B disabled and B and C matching, C at index 2 is checked. If nothing matches, the
        // check state is unchanged.
        for (int i = 0; i < dataList.size(); ++i) {
            M item = dataList.get(i);
            boolean enabled = enablePredict != null ? enablePredict.test(item) : true;
            if (enabled && predicate.test(item)) {
                container.setItemChecked(i, true);
                break;
            }
        }
    }

    public void setEnablePrediction(Prediction<M> enablePredict) {
        this.enablePredict = enablePredict;
    }

    public void setItemChecked(int position) {
        // The refresh makes getView run again, so each row's selected state follows the new
        // checked position.
        container.setItemChecked(position, true);
        notifyDataSetChanged();
    }
}
