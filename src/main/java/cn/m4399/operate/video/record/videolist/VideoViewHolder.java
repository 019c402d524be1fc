/*
 * Binds one grid cell to a stored video and shows its formatted duration. The thumbnail is looked
 * up in VideoFragment's shared cache, and on a miss it is decoded from file with the shared
 * sampling options and stored. setItems finds the two views once, and useModel runs on each bind.
 */
package cn.m4399.operate.video.record.videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.video.record.container.ApiRecordImpl;
import cn.m4399.operate.video.record.storage.StorageModel;

class VideoViewHolder extends AlViewHolder<StorageModel> {

    private ImageView mImageView;
    private TextView mTvDuration;

    @Override
    protected void setItems(View view) {
        mImageView = view.findViewById(R.id.m4399_record_video_thumbnail);
        mTvDuration = view.findViewById(R.id.m4399_record_video_item_duration);
    }

    @Override
    protected void useModel(int position, StorageModel model) {
        // Recreates the cache if a fragment's onDestroy has cleared it.
        if (VideoFragment.sLruCache == null) {
            VideoFragment.initCache();
        }
        // 获取图片
        Bitmap bitmap;
        // On a miss the thumbnail file is decoded. A null result is neither cached nor shown, so
        // the image view keeps its current content.
        if (VideoFragment.sLruCache.get(model.thumbnail()) == null) {
            bitmap = BitmapFactory.decodeFile(model.thumbnail(), VideoFragment.options);
        } else {
            bitmap = VideoFragment.sLruCache.get(model.thumbnail());
        }
        // 放入缓存
        if (bitmap != null) {
            VideoFragment.sLruCache.put(model.thumbnail(), bitmap);
            mImageView.setImageBitmap(bitmap);
        }

        // Storage turns the raw duration value into the displayed text.
        mTvDuration.setText(ApiRecordImpl.singleton().storage.duration(model.duration()));
    }
}
