package com.torrovik.manager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's activities that show a toolbar as their action bar.
 */
public class BaseActionBarActivity extends AppCompatActivity {
}
