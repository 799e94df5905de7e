/*
 * Turns SensorObject records into rows of the item_log layout. Each row shows the event's
 * timestamp, amplitude, microphone value, axis readings and coordinates, plus a coloured type
 * label. Rows are recycled through the view-holder pattern: a row's TextViews are looked up once
 * when it is first inflated, stored in the view's tag and read back on reuse. The tvN and tvE
 * fields hold bare latitude and longitude, which EventsActivity reads from a long-pressed row.
 */
package org.belroto.sensorguard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.belroto.sensorguard.Objects.SensorObject;

public class EventListAdapter extends ArrayAdapter<SensorObject> {
    public EventListAdapter(Context context, ArrayList<SensorObject> eventList) {
        super(context, R.layout.item_log, eventList);
    }
    /**
     * Caches the six TextViews of one row so a recycled row skips findViewById; it is attached to
     * that row view through setTag.
     */
    private static class ViewHolder {
        TextView date;
        TextView xyz;
        TextView location;
        TextView locationN;
        TextView locationE;
        TextView type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SensorObject sensorObject = getItem(position);
        ViewHolder viewHolder ;
        // convertView is null only when the list has no recycled row to offer, so that is the one
        // time inflation and lookups happen. attachToRoot is false because the ListView adds the
        // row itself.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_log, parent, false);

            viewHolder.date = (TextView) convertView.findViewById(R.id.textViewDate);
            viewHolder.xyz = (TextView) convertView.findViewById(R.id.textViewXYZ);
            viewHolder.location = (TextView) convertView.findViewById(R.id.textViewLocation);
            viewHolder.locationN = (TextView) convertView.findViewById(R.id.tvN);
            viewHolder.locationE = (TextView) convertView.findViewById(R.id.tvE);
            viewHolder.type = (TextView) convertView.findViewById(R.id.textViewType);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The pattern comes from a string resource, so the date layout can differ per locale; the
        // Date constructor treats getDate as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat(getContext().getString(R.string.format_date_full));
        String date = sdf.format(new Date(sensorObject.getDate()));

        viewHolder.date.setText(date);
        viewHolder.xyz.setText(getContext().getString(R.string.text_amplitude) + "=" + sensorObject.getDescription() + ", "
                + getContext().getString(R.string.text_mic) + "=" + sensorObject.getBlow_value() + "\nX:" + sensorObject.getX() + ", Y:" + sensorObject.getY() + ", Z:" + sensorObject.getZ());
        // The combined location line and the two separate number fields carry the same values. The
        // separate ones are what EventsActivity reads on long press to build a map URI.
        viewHolder.location.setText(getContext().getString(R.string.location_text) + " " + sensorObject.getLatitude() + "N " + sensorObject.getLongitude() + "E");
        viewHolder.locationN.setText(String.valueOf(sensorObject.getLatitude()));
        viewHolder.locationE.setText(String.valueOf(sensorObject.getLongitude())) ;
        // Type matching ignores case, so "Warning" and "WARNING" both take the red branch below; a
        // type matching neither word leaves the label untouched.
        if (sensorObject.getType().equalsIgnoreCase("template"))
        {
            viewHolder.type.setTextColor(Color.parseColor("#CFD8DC"));
            viewHolder.type.setText(getContext().getString(R.string.alert_template));
        }

        if (sensorObject.getType().equalsIgnoreCase("warning"))
        {
            viewHolder.type.setTextColor(Color.RED);
            viewHolder.type.setText(getContext().getString(R.string.alert_warning));
        }
        return convertView;
    }
}
