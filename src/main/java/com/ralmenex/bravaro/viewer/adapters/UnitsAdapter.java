/*
 * Feeds a ListView with one row per Unit, showing its name, its location text, a cached or
 * downloaded icon, and three status icons chosen from speed, satellite count and the age of the
 * last message. Rows are recycled through a ViewHolder stored as the view's tag. Icons come from
 * Session's unitIconMap; on a miss the row shows a placeholder and asks the hosting MainTabs to
 * download the icon into that row's ImageView.
 */
package com.ralmenex.bravaro.viewer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmenex.bravaro.viewer.MainTabs;
import com.ralmenex.bravaro.viewer.R;
import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.classes.Unit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UnitsAdapter extends BaseAdapter {

    private List<Unit> list;
    private LayoutInflater inflater;
    private Context context;

    /**
     * A null list becomes a new empty list. Any other list is kept by reference, so changes made
     * to it by the caller, and clear() here, are shared.
     */
    public UnitsAdapter(Context context, List<Unit> list) {
        this.context = context;
        if (list == null) {
            this.list = new ArrayList<Unit>();
        } else {
            this.list = list;
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void clear(){
        list.clear();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids change whenever the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        Unit unit = list.get(i);
        if (view == null) {
            view = inflater.inflate(R.layout.unit_row, viewGroup, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.summary = (TextView) view.findViewById(R.id.summary);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.stopGoIcon = (ImageView) view.findViewById(R.id.stop_go_icon);
            holder.satsIcon = (ImageView) view.findViewById(R.id.sats_icon);
            holder.lastTimeIcon = (ImageView) view.findViewById(R.id.last_time_icon);

            view.setTag(holder);
        } else {
            // A recycled row still shows the unit drawn there before, so its icon and summary are
            // reset.
            holder = (ViewHolder) view.getTag();
            holder.icon.setImageResource(0);
            holder.summary.setText("");
        }
        holder.icon.setImageBitmap(null);


        Bitmap bitmap = Session.getInstance().unitIconMap.get(unit.getId());
        if (bitmap == null) {
            holder.icon.setImageResource(R.drawable.car_icon);
            ((MainTabs) context).downloadAndSetUnitIcon(list.get(i), false, holder.icon);
        } else {
            holder.icon.setImageBitmap(bitmap);
        }

        if (unit != null) {
            // getTime() is multiplied by 1000 to turn seconds into milliseconds, the unit that
            // System.currentTimeMillis() uses.
            holder.stopGoIcon.setImageResource(getSpeedIconRes(unit.getSpeed(), new Date(unit.getTime() * 1000L).getTime()));
            holder.satsIcon.setImageResource(getSatsIconRes(unit.getSc()));
            holder.lastTimeIcon.setImageResource(getTimeIconRes(new Date(unit.getTime() * 1000L).getTime()));
            if (unit.getLocation() != null) {
                holder.summary.setText(unit.getLocation());
            }
        }
        holder.title.setText(list.get(i).getName());
        return view;
    }

    private final class ViewHolder {
        public TextView title;
        public TextView summary;
        public ImageView icon;
        public ImageView stopGoIcon;
        public ImageView satsIcon;
        public ImageView lastTimeIcon;
    }

    private int getSpeedIconRes(int speed, long time) {
        // A speed above zero picks a go icon, otherwise a stop icon. Either one is gray when the
        // last message is an hour (3600000 ms) old or older.
        return (speed > 0) ? (time > System.currentTimeMillis() - 3600000) ? R.drawable.go_ : R.drawable.go_gray : (time > System.currentTimeMillis() - 3600000) ? R.drawable.stop_ : R.drawable.stop_gray;
    }

    private int getSatsIconRes(int satellitesCount) {
        return (satellitesCount > 0) ? R.drawable.sputnik : R.drawable.sputnik_x;
    }

    private int getTimeIconRes(long time) {
        // Ages under 5 minutes give st1, under an hour st2, under a day st3, and anything older
        // st4. For example, a message 30 minutes old fails the first test and passes the second,
        // giving st2.
        return (time > System.currentTimeMillis() - 5 * 60000) ? R.drawable.st1 : (time > System.currentTimeMillis() - 60 * 60000) ? R.drawable.st2 : (time > System.currentTimeMillis() - 24 * 60 * 60000) ? R.drawable.st3 : R.drawable.st4;
    }
}
