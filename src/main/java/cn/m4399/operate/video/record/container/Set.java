/*
 * Keeps two recording settings in SdkPreference: the chosen duration, which defaults to 30, and a
 * per-user voice switch, which defaults to true. The other recording code reads them through
 * selectDur and voiceSwitch, and show opens a dialog to edit them. In the dialog, a grid offers
 * 30, 60, 120 and 180, and clicking an item marks it and saves its value. A switch button flips
 * the voice preference and redraws its on or off background.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

/** Settings of recording. */
public class Set {
    /**
     * The key is built when the class is first initialised, using the uid at that moment. A later
     * change of user does not change the key for the rest of the process.
     */
    private static final String voiceSwitchKey =
            "key_voice_switch_" + OperateProvider.get().user().uid;

    static void show(Activity activity) {
        new SettingDialog(activity, new AbsDialog.Builder()).show();
    }

    public static int selectDur() {
        return SdkPreference.get("key_select_duration_item", 30);
    }

    public static boolean voiceSwitch() {
        return SdkPreference.get(voiceSwitchKey, true);
    }

    private static class SettingDialog extends AbsDialog {

        public SettingDialog(Context context, Builder builder) {
            // The context must be an Activity, because it is cast when the owner activity is set.
            super(context, builder.layout(R.layout.m4399_record_set_main_dialog)
                    .width(R.dimen.m4399_dialog_width_medium));

            setOwnerActivity((Activity) context);
        }

        @Override
        protected void applyParams() {
            applyWidth();
        }

        @Override
        protected void onViewCreated() {
            // The clicked grid position indexes this list; for example, position 2 saves 120.
            final List<Integer> durList = new ArrayList<>();
            durList.add(30);
            durList.add(60);
            durList.add(120);
            durList.add(180);

            GridView gridView = findViewById(R.id.m4399_record_setting_durations);
            // List of duration items
            final AlAdapter adapter =
                    new AlAdapter<>(
                            gridView,
                            durList,
                            DurationViewHolder.class,
                            R.layout.m4399_record_set_duration_item);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(
                                AdapterView<?> adapterView, View view, int i, long l) {
                            adapter.setItemChecked(i);

                            SdkPreference.set("key_select_duration_item", durList.get(i).intValue());
                        }
                    });

            // The item equal to the stored duration starts checked. The Integer is unboxed against
            // the int, so the values are compared rather than the objects.
            adapter.setDefaultItem(
                    new Prediction<Integer>() {
                        @Override
                        public boolean test(Integer integer) {
                            return integer == selectDur();
                        }
                    });

            setAction(R.id.m4399_id_record_setting_quit, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            int cap_switch = R.id.m4399_record_id_micro_switch;
            setAction(cap_switch, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing true flips the stored value and returns the new state, which picks
                    // the background.
                    boolean on = voiceSwitch(true);
                    findViewById(R.id.m4399_record_id_micro_switch).setBackgroundResource(on
                            ? R.drawable.m4399_record_set_voice_switch_on
                            : R.drawable.m4399_record_sett_voice_switch_off);
                }
            });

            // Passing false only reads the current value to draw the initial background.
            boolean on = voiceSwitch(false);
            findViewById(cap_switch).setBackgroundResource(on
                    ? R.drawable.m4399_record_set_voice_switch_on
                    : R.drawable.m4399_record_sett_voice_switch_off);
        }

        private boolean voiceSwitch(boolean changed) {
            if (changed) {
                // The flip uses the same default true, so the first click from an unset preference
                // stores false.
                SdkPreference.set(voiceSwitchKey, !SdkPreference.get(voiceSwitchKey, true));
            }
            return Set.voiceSwitch();
        }
    }

    private static class DurationViewHolder extends AlViewHolder<Integer> {
        TextView tvDuration;
        @Override
        protected void setItems(View row) {
            tvDuration = row.findViewById(R.id.m4399_item_view_container);
        }

        @Override
        protected void useModel(int i, Integer o) {
            // Each cell shows its duration value formatted through the duration item string
            // resource.
            tvDuration.setText(
                    Res.getString(R.string.m4399_record_setting_duration_item, new Object[]{o}));
        }
    }
}
