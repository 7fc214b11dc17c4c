/*
 * Activity that applies the shared theme through Utils, stores itself in the activity field, then
 * calls initViews.
 */
package cm.medicine.reminder.views.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cm.medicine.reminder.supports.Utils;
import cm.medicine.reminder.supports.data.SessionData;

public class WelcomesActivity extends AppCompatActivity {

    AppCompatActivity activity;

    private SessionData sessionData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied right after super.onCreate and before initViews.
        Utils.Companion.setTheme(this);

        activity = this;

        initViews();
    }

    private void initViews() {
    }
}
