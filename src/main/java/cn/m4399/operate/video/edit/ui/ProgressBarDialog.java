/*
 * Action dialog showing a progress bar and a percentage label. Max and progress are kept in
 * fields, so values set before the view exists are applied when onViewCreated runs.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;
import android.widget.ProgressBar;

import cn.m4399.operate.R;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Locale;

public class ProgressBarDialog extends ActionDialog {
    private int mMax = 100;
    private int mProgress = 0;
    private ProgressBar mProgressBar;

    public ProgressBarDialog(Activity context, AbsDialog.Builder builder) {
        super(context, builder);
    }

    @Override
    protected void onViewCreated() {
        mProgressBar = (ProgressBar) findViewById(R.id.m4399_ope_id_pb_progress);
        updateProgressBarMax();
        updateProgressBarProgress();
        updateTextProgress();
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
        updateProgressBarMax();
        updateTextProgress();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        updateProgressBarProgress();
        updateTextProgress();
    }

    private void updateProgressBarMax() {
        if (mProgressBar != null) {
            mProgressBar.setMax(mMax);
        }
    }

    private void updateProgressBarProgress() {
        if (mProgressBar != null) {
            mProgressBar.setProgress(mProgress);
        }
    }

    private void updateTextProgress() {
        // Rounds to a whole percent: progress 37 of max 200 gives 18.5, shown as 19%. A max of 0
        // shows 100% instead of dividing by zero.
        int percentage = mMax == 0 ? 100 : Math.round(mProgress * 100.f / mMax);
        // A fixed locale keeps the digits independent of the device's default locale.
        setText(R.id.m4399_ope_id_tv_progress, String.format(Locale.CHINA, "%d", percentage) + '%');
    }
}
