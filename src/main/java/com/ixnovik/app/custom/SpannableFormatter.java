/*
 * Turns text containing {{type:arg;arg}} tags into a SpannableString with styles and inline
 * images. format scans for each tag, splits out its type and arguments, and hands the tag's range
 * to applySpan. applySpan either hides the tag behind a zero-width PlaceholderSpan and styles a
 * given number of characters after it, or, for drawables, replaces the tag with an image. An
 * optional SpannableFormatter instance supplies the default text color, image tint and image size.
 */
package com.ixnovik.app.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

public class SpannableFormatter {
    /**
     * Default image side in pixels when a drawable tag gives no size; an "xN" size argument scales
     * it.
     */
    public int imageSize;
    public int imageColor;
    public int textColor;

    /**
     * start is the index of the tag's first '{' and end is just past its closing "}}". Resource
     * names in args are looked up in the app's own package.
     */
    private static void applySpan(SpannableString output, int start, int end, String setting, List<String> args, Resources resources, Context context, SpannableFormatter formatter) {
        Object spanner = "";
        int begin = 0;
        int finish = 0;

        switch (setting) {
            case "color":
                int color = formatter != null ? formatter.textColor : 0;
                if (args.size() > 0) {
                    color = resources.getColor(resources.getIdentifier(args.get(0), "color", context.getPackageName()));
                }
                // The optional second argument counts the characters styled after the tag. For
                // "{{color:accent;5}}Hello" the tag covers 0 to 18, so the color spans 18 to 23,
                // exactly "Hello"; the count must not run past the end of the text.
                finish = end + (args.size() > 1 ? Integer.parseInt(args.get(1)) : 0);

                output.setSpan(new PlaceholderSpan(), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spanner = new ForegroundColorSpan(color);
                begin = end;
                break;
            case "text_bold":
                output.setSpan(new PlaceholderSpan(), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // An empty argument, as in "{{text_bold:}}", makes the whole output bold rather
                // than only the text after the tag.
                if (args.get(0).length() > 0) {
                    finish = end + Integer.parseInt(args.get(0));
                    begin = end;
                } else {
                    begin = 0;
                    finish = output.length();
                }
                spanner = new StyleSpan(Typeface.BOLD);
                break;
            case "em":
                finish = end + (args.size() > 0 ? Integer.parseInt(args.get(0)) : 0);
                output.setSpan(new PlaceholderSpan(), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spanner = new StyleSpan(Typeface.ITALIC);
                begin = end;
                break;
            case "drawable":
                int tint = 0;
                int size = -1;
                if (formatter != null) {
                    tint = formatter.imageColor;
                    size = formatter.imageSize;
                }

                // Since setting is "drawable" here, the first argument names a drawable resource.
                int imageID = resources.getIdentifier(args.get(0), setting, context.getPackageName());

                if (args.size() > 1) {
                    tint = resources.getColor(resources.getIdentifier(args.get(1), "color", context.getPackageName()));
                }

                if (args.size() > 2) {
                    String arg = args.get(2);
                    // An "x" prefix scales the default size: with imageSize 40, "x1.5" gives 60.
                    // Otherwise the argument is a size in pixels.
                    if (arg.startsWith("x")) {
                        float scale = Float.parseFloat(arg.substring(1));
                        size = (int)(size * scale);
                    } else {
                        size = Integer.parseInt(args.get(2));
                    }
                }

                // mutate keeps the tint and bounds from changing other users of the same drawable
                // resource; SRC_IN paints the tint over the image's opaque pixels.
                Drawable drawable = resources.getDrawable(imageID).mutate();
                drawable.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
                drawable.setBounds(0, 0, size, size);
                spanner = new ImageSpan(drawable);
                begin = start;
                finish = end;
                break;
            default:
                // An unknown type attaches only an inert object, so its tag text stays visible.
                begin = start;
                finish = end;
                break;
        }
        output.setSpan(spanner, begin, finish, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }


    // Parse template format using {{a:b;c}} syntax
    // a - style type: "drawable", "text_bold", "em" or "color" (defaults to "drawable")
    // b, c - style arguments
    //
    // The tag itself is hidden; styles other than drawables apply to the text after the tag.

    public static SpannableString format(CharSequence spanSourceText, Context context, Integer spanSourceId, SpannableFormatter options) {
        Resources resources = context.getResources();

        // Text wins when both are given; the resource id is read only when text is null.
        if (spanSourceText == null && spanSourceId != null) {
            spanSourceText = resources.getText(spanSourceId);
        } else if (spanSourceText == null) {
            throw new IllegalArgumentException("src and textid cant both be null");
        }

        SpannableString output = new SpannableString(spanSourceText);
        int start = 0;
        int length = spanSourceText.length();
        String setting = null;
        ArrayList<String> args = new ArrayList<>();
        int found = 0;


        for (int i=0; i<length; i++) {
            char c = spanSourceText.charAt(i);
            // found counts consecutive '{' characters, and any other character resets it, so only
            // a "{{" pair opens a tag.
            if (c == '{') {
                ++found;
            } else if (found > 0) {
                found = 0;
            }
            if (found == 2) {
                args.clear();
                found = 0;
                start = i-1;
                setting = null;
                int j;
                for (j=i+1; j<length; j++) {
                    c = spanSourceText.charAt(j);
                    if (c == '}') {
                        // Last option or no option
                        ++found;
                        if (found != 1) {
                            break;
                        }

                        // A tag with no ':' defaults to the drawable type, so "{{star}}" names a
                        // drawable resource.
                        setting = setting==null ? "drawable" : setting;
                        args.add(spanSourceText.subSequence(i+1, j).toString());
                    } else if (c == ':') {
                        // A second ':' in one tag throws.
                        if (setting != null) {
                            throw new IllegalArgumentException();
                        }
                        setting = spanSourceText.subSequence(i+1, j).toString();
                        i = j;
                    } else if (c == ';') {
                        setting = setting==null ? "drawable" : setting;
                        args.add(spanSourceText.subSequence(i+1, j).toString());
                        i = j;
                    }
                }
                // Without a closing "}}", any span ends just past the last ':' or ';' read (or the
                // opening braces), and scanning resumes there.
                if (j >= length) {
                    // Unterminated tag
                    j = i;
                }
                // Only tags that produced an argument get spans; an unterminated tag with no ';'
                // stays as plain text.
                if (setting != null && args.size() != 0) {
                    applySpan(output, start, j+1, setting, args, resources, context, options);
                }
                found = 0;
                i = j;
            }
        }

        return output;
    }

    /**
     * Takes no width and draws nothing, which hides the tag characters it covers.
     */
    private static class PlaceholderSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return 0;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        }
    }
}
