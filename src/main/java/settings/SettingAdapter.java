/*
 * Builds settings rows from a list of string-keyed maps, where optional keys choose what each row
 * shows. ItemChecked adds a checkmark or blank image, ItemText fills or hides a second line, and
 * ItemSwitch shows a switch in place of the ItemMark text and image. One shared
 * OnCheckedChangeListener is attached to each row's switch.
 */
package settings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixridex.normevex2.R;

import java.util.HashMap;
import java.util.List;

public class SettingAdapter extends BaseAdapter {
    private Context context;
    private List<HashMap<String, Object>> items;
    private CompoundButton.OnCheckedChangeListener listener;

    public SettingAdapter(Context dContext, List<HashMap<String, Object>> data, CompoundButton.OnCheckedChangeListener l) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.listitem_setting, null);
        ImageView check = row.findViewById(R.id.ItemChecked);
        TextView itemTitle = row.findViewById(R.id.ItemTitle);
        TextView itemText = row.findViewById(R.id.ItemText);
        TextView myMark = row.findViewById(R.id.ItemMark);
        Switch mySwitch = row.findViewById(R.id.ItemSwitch);
        ImageView imageView= row.findViewById(R.id.ItemImage);

        // The check image is made visible only when the key is present; true shows the checkmark,
        // false a blank image.
        Boolean isChecked = (Boolean)items.get(position).get("ItemChecked");
        if (isChecked!=null){
            check.setVisibility(View.VISIBLE);
            check.setImageResource(isChecked? R.drawable.checkmark:R.drawable.blank);
        }

        String title = (String)items.get(position).get("ItemTitle");
        itemTitle.setText(title);
        Log.d("NormeVex", "item="+title );
        String text = (String)items.get(position).get("ItemText");
        if (text!=null)
            itemText.setText(text);
        else
            itemText.setVisibility(View.GONE);

        Boolean isOn = (Boolean)items.get(position).get("ItemSwitch");
        // Without ItemSwitch the row shows its ItemMark text and the switch keeps the layout's own
        // visibility.
        if (isOn==null)
            myMark.setText((String)items.get(position).get("ItemMark"));
        else{
            myMark.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            mySwitch.setVisibility(View.VISIBLE);
            mySwitch.setChecked(isOn);
            // Only switch rows get a position tag, which the shared listener can read to tell rows
            // apart.
            mySwitch.setTag(Integer.valueOf(position));
        }

        // Attaching the listener after setChecked keeps row setup from firing it; the map's
        // ItemSwitch changes only if the listener updates it.
        mySwitch.setOnCheckedChangeListener(listener);

        return row;
    }
}
