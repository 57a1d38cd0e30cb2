/*
 * Shows screen titles from one string array and, on a tap, starts the activity whose class name
 * sits at the same position in a second array.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and starts the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        screenClasses = getResources().getStringArray(R.array.home_screen_classes);
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes screenClasses directly, so both arrays need the same length and
        // order. Each name is resolved within this app's package.
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }
}
