package com.ixnovik.app.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovik.app.R;

/*
 * Adapter listing the entries of the file chooser dialog.
 */
public class FileListAdapter extends ArrayAdapter<FileListAdapter.FileEntry> {
    /**
     * entries is the same array handed to ArrayAdapter, so a position indexes both alike.
     */
    Context context;
    FileEntry[] entries;

    public FileListAdapter(Context context, int textViewResourceId, FileEntry[] objects) {
        super(context, textViewResourceId, objects);

        this.entries = objects;
        this.context = context;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.

        if (convertView == null) {

            holder = new ViewHolder();

            // Inflate the view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout_ attributes on the row's root in XML are
            // not applied.
            convertView = inflater.inflate(R.layout.file_dialog_item_layout, null);

            // Create the child views in the holder
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);

            // Finally, remember the holder object
            convertView.setTag(holder);
        } else {
            // Recycle existing view
            holder = (ViewHolder) convertView.getTag();
        }

        Drawable icon;
        // The ".." entry gets the back icon and an empty title. Other entries get the folder or
        // file icon by their directory flag.
        if (entries[position].name.equals("..")) {
            // Up folder icon
            icon = context.getResources().getDrawable(R.drawable.filedialog_back_icon);
        } else {
            // Folder or file icon
            icon = entries[position].directory ? context.getResources().getDrawable(R.drawable.filedialog_folder_icon) : context.getResources().getDrawable(R.drawable.filedialog_file_icon);
        }

        String name = entries[position].name;
        holder.title.setText(name.equals("..") ? "" : name);
        holder.icon.setImageDrawable(icon);

        return (convertView);
    }

    public class ViewHolder {
        ImageView icon;
        TextView title;
    }

    /**
     * Directory entry.
     */
    public static class FileEntry {
        /**
         * Must be non-null, since the sort and the icon choice unbox it.
         */
        public Boolean directory;
        public String name;

        public FileEntry(Boolean directory, String name) {
            this.directory = directory;
            this.name = name;
        }
    }
}
