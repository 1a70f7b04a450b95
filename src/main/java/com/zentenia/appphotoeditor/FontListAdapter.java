/*
 * Shows font titles in a list where each row's label is drawn in its own font, loaded from the
 * textfonts assets folder using the file name at the same position. The title and fileNames arrays
 * must be index-aligned.
 */
package com.zentenia.appphotoeditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FontListAdapter extends ArrayAdapter<String> {
	private Context context;
	private String[] fileNames;
	private String[] title;

	public FontListAdapter(Activity context, int resource,
                           String[] title, String[] fileNames) {
		super(context, resource, title);
		this.context = context;
		this.title = title;
		this.fileNames = fileNames;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view =super.getView(position, convertView, parent);

        TextView textView=(TextView) view.findViewById(android.R.id.text1);
        // Position also indexes fileNames, so that array needs at least as many entries as title.
        textView.setTypeface(getFont(position));
        return view;
    }

    public Typeface getFont(int pos) {
		return Typeface.createFromAsset(this.context.getAssets(), "textfonts/" + this.fileNames[pos]);
	}
	
	public String getFontName(int pos) {
		return "Aa Bb Cc";
	}	
}
