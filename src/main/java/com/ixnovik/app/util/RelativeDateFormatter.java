/*
 * Formats a date relative to now. Dates less than two hours old, and future dates, give the
 * "moments ago" label; less than a day old gives "today"; less than ten days gives a day count;
 * anything older gives the full date. The Spanish labels and pattern are used for "es", and the
 * English ones for any other locale string.
 */
package com.ixnovik.app.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class that formats a date to a String with a relative comparison to the current time. Light
 * localization is available : it currently supports English and Spanish.
 */
public class RelativeDateFormatter {

    private String locale;
    private DateFormat format;
    private String[] labels;

    public RelativeDateFormatter(String locale) {
        String pattern;
        this.locale = locale;

        if (locale.equals("es")) {
            labels = new String[]{"hace unos momentos", "hoy", "hace %s d\u00edas"};
            pattern = "d 'de' MMMM 'de' yyyy";
        } else {
            labels = new String[]{
                    "moments ago",
                    "today",
                    "%s days ago"
            };
            // The quoted '%s' passes through SimpleDateFormat as literal text; formatRelative then
            // fills it with an ordinal suffix for "en" and with an empty string otherwise.
            pattern = "MMMM d'%s', yyyy";
        }

        format = new SimpleDateFormat(pattern, new Locale(locale));
    }

    /**
     * Days 11–13 take "th"; otherwise the last digit decides, so 21 gives "st", 22 "nd", 23 "rd"
     * and 24 "th".
     */
    private String ordinalSuffix(int day) {
        if (day >= 11 && day <= 13) {
            return "th";
        }

        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    public String formatRelative(Date date) {
        long timeDate = date.getTime();

        // Times are in milliseconds.
        long time = new Date().getTime();
        // 864000 seconds is ten days. In the day-count branch, 3.5 days gives "3 days ago" because
        // integer division drops the fraction.
        if (time - 864000 * 1000L > timeDate) {
            return String.format(format.format(date),
                    locale.equals("en") ? ordinalSuffix(date.getDate()) : "");
        } else if (time - 86400 * 1000L > timeDate) {
            return String.format(Locale.US, labels[2], (time - timeDate) / (86400 * 1000L));
        } else if (time - 7200 * 1000L > timeDate) {
            return labels[1];
        } else {
            return labels[0];
        }
    }
}
