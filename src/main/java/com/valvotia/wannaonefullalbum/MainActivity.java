/*
 * Builds a tappable list of album screen titles in code and opens the matching screen on a tap.
 * SCREENS and TITLES are parallel arrays, so a list position picks both the title shown and the
 * activity started.
 */
package com.valvotia.wannaonefullalbum;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the album screens by their titles and opens the one tapped.
 */
public class MainActivity extends AndromoActivity {
	/**
	 * Keep the same order and length as TITLES: tapping the third title (position 2) opens
	 * SCREENS[2], Audio483051.
	 */
	static final Class<?>[] SCREENS = {Audio483045.class, Audio483048.class, Audio483051.class, Audio483218.class, Audio483495.class};
	static final int[] TITLES = {R.string.Audio483045_activity_title, R.string.Audio483048_activity_title, R.string.Audio483051_activity_title, R.string.Audio483218_activity_title, R.string.Audio483495_activity_title};

	@Override
	protected void setContentView() {
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list holds TITLES.length rows, so this index stays valid only while SCREENS
				// is at least that long.
				startActivity(new Intent(MainActivity.this, SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
