/*
 * An activity that takes a name: on save, an empty field shows a toast with first_time_text, and
 * otherwise the name is inserted into the persoane table through Database and the screen closes.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

public class FirstTime extends Activity
{
    Database db;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time);

        // Building Database here also runs its schema and seed steps before any save.
        db = new Database(this);

        findViewById(R.id.first_page_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String name = Functions.getText(findViewById(R.id.first_page_text));
                if(name.contentEquals(""))
                {
                    Toast.makeText(getApplicationContext(), R.string.first_time_text, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // sqlEscapeString wraps the name in single quotes and doubles any quote inside
                    // it, so it's becomes 'it''s' in the VALUES list.
                    db.query("INSERT INTO persoane (nume) VALUES (" + DatabaseUtils.sqlEscapeString(name) + ")", Database.INSERT);
                    // exit runs even when the insert fails, because query only shows a toast then,
                    // so the screen closes either way.
                    exit();
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * This calls the base back handling directly, which by default finishes the activity, so
     * saving leaves the screen the same way the back key does.
     */
    public void exit()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.first_time, menu);
        return true;
    }
}
