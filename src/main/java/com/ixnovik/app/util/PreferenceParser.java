/*
 * Parses a '|'-separated list of key=value entries and passes each one to a subclass through
 * apply; the result of validate is stored in valid. Subclasses supply the default keys for bare
 * entries, the reserved keys, and the apply and validate logic. isValid reflects only the most
 * recent parse and is false before any parse.
 */
package com.ixnovik.app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PreferenceParser {

    protected boolean valid = false;

    public boolean isValid() {
        return valid;
    }

    protected void parse(String body) {
        // Each match is one entry: a key up to '=' or '|', an optional value up to the next '|',
        // then '|' or the end of text. For example, "a=1|b" yields (a, 1) and (b, "").
        Matcher m = Pattern.compile("([^=|]+)=?([^|]*)(?:\\||$)").matcher(body);

        String[] keys = getDefaultKeys();
        boolean[] used = new boolean[keys.length];

        int start = 0;
        while (m.find(start)) {
            start = m.end();

            boolean isDefaultValue = false;

            String key = m.group(1).trim();
            String value = m.group(2).trim();

            if(value.equals("")) {
                // A bare entry takes the next unused default key; if none is left it keeps its own.
                String defaultKey = key;
                for (int i = 0; i < keys.length; ++i) {
                    if(!used[i]) {
                        used[i] = true;
                        defaultKey = keys[i];
                        break;
                    }
                }
                // For example, with default keys {size, color}, "big|red" becomes size=big and
                // color=red.
                value = key;
                key = defaultKey;
                isDefaultValue = true;
            }

            // Underscore keys are always skipped. Reserved keys are skipped only when reached
            // through a default, so an explicit reserved=x is still applied.
            if(key.startsWith("_") || (isDefaultValue && isReservedKey(key))) continue;

            try {
                // A failing apply drops only that entry; later entries and validate still run.
                apply(key, value);
            } catch(Exception ignored) {
            }
        }

        valid = validate();
    }

    protected abstract boolean isReservedKey(String key);

    protected abstract String[] getDefaultKeys();

    protected abstract void apply(String key, String string);

    protected abstract boolean validate();
}
