/*
 * Builds a ListView in code and fills it from the intent's "list" extra through a stock one-line
 * text row adapter. That list is the whole content view, so each folder name takes one row.
 */
package com.galritia.freev;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Shows the account's mail folders, handed in as the extra "list".
 */
public class MailFolderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView folders = new ListView(this);
        folders.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getIntent().getStringArrayListExtra("list")));
        setContentView(folders);
    }
}
