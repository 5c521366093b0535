/*
 * Lists the audio screens by their titles and opens the one tapped.
 */
package com.P.Squaremusic.sansinternet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the one tapped. It is the parent
 * that the screens' Up returns to.
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * SCREENS and TITLES are parallel: the row at position i shows TITLES[i] and opens SCREENS[i],
	 * so both must keep the same length and order.
	 */
	private static final Class<?>[] SCREENS = {Audio549528.class, Audio549141.class, Audio549157.class,
			Audio549552.class};
	private static final int[] TITLES = {R.string.Audio549528_activity_title, R.string.Audio549141_activity_title,
			R.string.Audio549157_activity_title, R.string.Audio549552_activity_title};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		final ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The list position indexes SCREENS directly.
				startActivity(new Intent(MainActivity.this, SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
