/*
 * Fills notification rows from a cursor and groups them under relative-date headers. bindView sets
 * the row text and icons from the current row, then briefly moves the cursor to the neighbouring
 * rows. It compares their dateLabel results to decide whether the row starts a group with a header
 * and whether a divider follows it.
 */
package com.ixnovik.app.home;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.ixnovik.app.R;

import java.util.Calendar;

public class NotificationAdapter extends ResourceCursorAdapter {

    public NotificationAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    /**
     * Buckets by elapsed milliseconds since now. Example: a timestamp 36 hours old gives a diff of
     * 1.5 days, which fails the first test but is under two days, so the label is yesterday.
     */
    public String dateLabel(long timestamp, Context context) {
        Long ref = Calendar.getInstance().getTime().getTime();
        Long oneDay = DateUtils.DAY_IN_MILLIS;
        Long diff = ref - timestamp;

        // A timestamp in the future makes diff negative, which also falls into today.
        if (diff < oneDay)
            return context.getString(R.string.notification_today);
        else if (diff < oneDay * 2)
            return context.getString(R.string.notification_yesterday);
        else if (diff < oneDay * 7)
            return context.getString(R.string.notification_last_7_days);
        else if (diff < oneDay * 30)
            return context.getString(R.string.notification_last_30_days);
        else
            return context.getString(R.string.notifications_archive);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int restaurant_id = cursor.getInt(cursor.getColumnIndex("restaurant_id"));
        String text = cursor.getString(cursor.getColumnIndex("text"));
        String restaurant_name = cursor.getString(cursor.getColumnIndex("name")).toUpperCase();
        int date_index = cursor.getColumnIndex("date");
        Long date = cursor.getLong(date_index);

        // A negative restaurant id marks a row with its own icon, no arrow and plain text without
        // the name prefix.
        boolean is_alamesa = restaurant_id < 0;
        view.findViewById(R.id.notification_item_content_arrow)
                .setVisibility(is_alamesa ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.notification_item_alamesa_icon)
                .setVisibility(is_alamesa ? View.VISIBLE : View.GONE);

        TextView item_text = (TextView) view.findViewById(R.id.notification_item_text);
        if (item_text != null) {
            if (!is_alamesa) {
                // The colour span covers only the uppercased name. For a name of length 3 it spans
                // 0 to 3, leaving the space and the message text in the default colour.
                SpannableString the_text = new SpannableString(restaurant_name + " " + text);
                the_text.setSpan(new ForegroundColorSpan(
                        context.getResources().getColor(R.color.alamesa_offers_title_text)),
                        0, restaurant_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                item_text.setText(the_text);
            } else {
                item_text.setText(text);
            }
        }

        String stamp = dateLabel(date, context);
        boolean date_header_visible = true;
        // The header shows on the first row, or when the previous row's label differs. The cursor
        // is moved back afterwards, because the adapter expects it on the row being bound.
        if (!cursor.isFirst()) {
            cursor.moveToPrevious();
            date_header_visible = !(dateLabel(cursor.getLong(date_index), context).equals(stamp));
            cursor.moveToNext();
        }

        view.findViewById(R.id.notification_item_date_header)
                .setVisibility(date_header_visible ? View.VISIBLE : View.GONE);

        if (date_header_visible) {
            TextView header = (TextView) view.findViewById(R.id.notification_item_header_text);
            header.setText(stamp);
        }

        boolean bottomline_visible = true;
        // The divider shows only when the next row has the same label, so it is hidden on the last
        // row and on the last row of each group.
        if (!cursor.isLast()) {
            cursor.moveToNext();
            bottomline_visible = dateLabel(cursor.getLong(date_index), context).equals(stamp);
            cursor.moveToPrevious();
        } else {
            bottomline_visible = false;
        }

        view.findViewById(R.id.notification_item_bottomline)
                .setVisibility(bottomline_visible? View.VISIBLE : View.GONE);
    }
}
