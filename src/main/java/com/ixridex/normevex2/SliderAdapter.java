/*
 * Builds one list row per item from a shared list of string-keyed maps, each row with a title, an
 * on/off switch, a slider and an apply button. getView scales the item's Float range onto the
 * SeekBar's integer steps and scales slider moves back into the shown value. Toggling the switch
 * enables or disables the slider and button, stores the state in the item's map and passes the
 * event on to the optional SliderListener.
 */
package com.ixridex.normevex2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class SliderAdapter extends BaseAdapter {
    private Context context;
    private List<HashMap<String, Object>> items;

    /**
     * Callbacks reach the owner after the row has updated itself; onProgressChanged passes the raw
     * SeekBar position, not the scaled value.
     */
    public interface SliderListener{
        void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
    }
    SliderListener listener;

    public SliderAdapter(Context dContext, List<HashMap<String, Object>> data, SliderListener l) {
        context = dContext;
        items = data;
        listener = l;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View row = LayoutInflater.from(context).inflate(R.layout.listitem_slider, null);
        TextView itemTitle = row.findViewById(R.id.ItemTitle);
        final TextView tvMin = row.findViewById(R.id.ItemMin);
        final TextView tvMax = row.findViewById(R.id.ItemMax);
        final TextView tvCur = row.findViewById(R.id.ItemCur);
        final Switch mySwitch = row.findViewById(R.id.ItemSwitch);
        final SeekBar mySlider = row.findViewById(R.id.ItemSlider);

        // Each map needs ItemTitle as a String, ItemSwitch as a Boolean, and Unit, Cur, Min and
        // Max with Float values; a wrong type fails the cast and a missing Boolean or Float fails
        // when unboxed.
        String title = (String)items.get(position).get("ItemTitle");
        itemTitle.setText(title);

        Boolean checked = (Boolean)items.get(position).get("ItemSwitch");
        // The state is set before the listener is attached, so filling the row does not fire the
        // callback.
        mySwitch.setChecked(checked);
        mySwitch.setTag(position);
        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mySlider.setEnabled(isChecked);
                Button apply = row.findViewById(R.id.ItemApply);
                apply.setEnabled(isChecked);

                // Storing the state in the shared map lets a later getView for this position
                // rebuild the row the same way.
                HashMap<String, Object> setting = items.get(position);
                setting.put("ItemSwitch", isChecked);
                items.set(position, setting);
                if (listener!=null)
                    listener.onCheckedChanged(buttonView, isChecked);
            }
        });
        final String unit = (String)items.get(position).get("Unit");
        Float cur = (Float)items.get(position).get("Cur");
        final Float min = (Float)items.get(position).get("Min");
        final Float max = (Float)items.get(position).get("Max");
        tvMin.setText(String.format("%.1f%s", min, unit));
        tvMax.setText(String.format("%.1f%s", max, unit));

        tvCur.setText(String.format("%.1f%s", cur, unit));

        // By default one step is one unit: min 10, max 40, cur 25.7 gives progress 15 of 30.
        int progress = (cur > min)? (int)(cur-min) : 0;
        int progressMax = (int)(max-min);

        // Small ranges use tenths, a maximum of 24 uses halves
        if (max-min<10){
            progress = (int)((cur-min)*10);
            progressMax = (int)((max-min)*10);
        }
        else if (max==24) {
            progress = (int)((cur-min)*2);
            progressMax = (int)((max-min)*2);
        }
        mySlider.setMax(progressMax);
        mySlider.setProgress(progress);
        mySlider.setTag(position);
        mySlider.setEnabled(checked);
        mySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float value= progress + min;
                if (max==24 && max-min>=10){
                    // progress/2 is integer division, so an odd position adds back the half: 25
                    // with min 0 gives 12 + 0.5 = 12.5.
                    value = progress/2 + min;
                    if (progress%2==1)
                        value += 0.5;
                }
                else if(max-min<10){
                    value = progress/10f + min;
                }
                // Only the label changes; Cur in the item map keeps its old value.
                tvCur.setText(String.format("%.1f%s", value, unit));

                if (listener!=null)
                    listener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

       // Like the switch and slider, the button is tagged with the position so a shared handler
       // can find its item.
       Button btn = row.findViewById(R.id.ItemApply);
       btn.setTag(position);
       btn.setEnabled(checked);

        return row;
    }
}
