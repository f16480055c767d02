/*
 * Shows the about page by filling the window with the activity_about_page layout when the activity
 * is created.
 */
package net.syvotro.cryptomark.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells what the app does.
 */
public class AboutPageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_page);
    }
}
