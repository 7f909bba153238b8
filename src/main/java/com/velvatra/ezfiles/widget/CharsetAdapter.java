/*
 * Supplies a spinner with text encodings built from a fixed name list, with a default entry placed
 * first. The default entry shows a string resource and carries no Charset. Names the runtime does
 * not support are dropped while the list is built, so the item count can vary by device. The
 * closed spinner and its dropdown use different row layouts but the same label. Items compare
 * equal by their Charset, or by label for the default entry.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.explorer.filemanager.file.explorer.ex.R;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CharsetAdapter extends ArrayAdapter<CharsetAdapter.CharsetItem> {
    /**
     * The order here sets the spinner order after the default entry; each name is resolved with
     * Charset.forName.
     */
    private static List<String> CHARSETS = Arrays.asList("UTF-8", "UTF-16",
            "UTF-16BE", "UTF-16LE", "GBK", "EUC-KR", "EUC-JP", "Shift_JIS",
            "BIG5", "ISO-8859-1", "ISO-8859-2", "ISO-8859-3", "ISO-8859-4",
            "ISO-8859-5", "ISO-8859-6", "ISO-8859-7", "ISO-8859-8",
            "ISO-8859-9", "ISO-8859-10", "ISO-8859-11", "ISO-8859-13",
            "ISO-8859-14", "ISO-8859-15", "WINDOWS-1250", "WINDOWS-1251",
            "WINDOWS-1252", "WINDOWS-1253", "WINDOWS-1254", "WINDOWS-1255",
            "WINDOWS-1256", "WINDOWS-1257", "WINDOWS-1258");

    public CharsetAdapter(Context context) {
        super(context, 0, buildCharsets(context));
    }

    /**
     * The default item is inserted at index 0 after the loop, so position 0 always holds it,
     * whichever names were dropped.
     */
    public static List<CharsetItem> buildCharsets(Context context) {
        List<CharsetItem> charsets = new ArrayList<CharsetItem>();
        for (String name : CHARSETS) {
            try {
                charsets.add(CharsetItem.fromName(name));
            } catch (UnsupportedCharsetException e) {
                // charset not available on this device, skip it
            }
        }
        charsets.add(0, CharsetItem.defaultItem(context));
        return charsets;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) LayoutInflater.from(getContext()).inflate(
                    android.R.layout.simple_dropdown_item_1line,
                    parent, false);
        } else {
            textView = (TextView) convertView;
        }

        CharsetItem item = getItem(position);

        textView.setText(item.name);

        return textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) LayoutInflater.from(getContext()).inflate(
                    R.layout.item_charset,
                    parent, false);
        } else {
            textView = (TextView) convertView;
        }

        CharsetItem item = getItem(position);

        textView.setText(item.name);

        return textView;
    }

    /**
     * A null charset marks the default entry; otherwise name is the list spelling that was passed
     * to Charset.forName.
     */
    public static class CharsetItem {
        String name;
        Charset charset;

        /**
         * Throws UnsupportedCharsetException when the runtime lacks the encoding, which
         * buildCharsets catches.
         */
        CharsetItem(String name) {
            this.name = name;
            this.charset = Charset.forName(name);
        }

        CharsetItem(Context context) {
            this.name = context.getString(com.explorer.filemanager.file.explorer.ex.R.string.as);
            charset = null;
        }

        public static CharsetItem fromName(String name) {
            return new CharsetItem(name);
        }

        public static CharsetItem defaultItem(Context context) {
            return new CharsetItem(context);
        }

        /**
         * Returns the Charset's canonical name, which can differ from the list spelling; the
         * default item gives null.
         */
        public String getCharsetName() {
            if (charset == null) {
                return null;
            }
            return charset.name();
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof CharsetItem)) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (charset != null) {
                return charset.equals(((CharsetItem) o).charset);
            } else {
                return name.equals(((CharsetItem) o).name);
            }
        }
    }
}
