/*
 * Builds the title list once in onCreate and keeps the class-name array for the click handler.
 * Both come from the same resource array, so a list position is also an index into classNames.
 */
package syvito.somali;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens of R.array.activity_000_classes by title and opens the one
 * tapped.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // getName falls back to the simple class name when a screen has no title string.
            titles[i] = Catalog.getName(this, i);
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName with a context uses the app's own package, so each entry must be a
                // fully qualified activity declared in the manifest.
                startActivity(new Intent().setClassName(MainActivity.this, classNames[position]));
            }
        });
    }
}
