package com.quaririo.kicauburungmasteran;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one tapped. Every screen
 * names it as its parent in R.array.activity_000_classes.
 */
public class HomeActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // home_screen_classes must line up index for index with home_screen_titles, and hold full
        // class names of activities in this app.
        String className = getResources().getStringArray(R.array.home_screen_classes)[position];
        startActivity(new Intent().setClassName(this, className));
    }
}
