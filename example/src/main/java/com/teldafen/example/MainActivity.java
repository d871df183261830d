/*
 * On creation, fills the whole screen with one TextView that shows the JSON form of a Greeting
 * holding "Hello".
 */
package com.teldafen.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(new Greeting("Hello").toJson());
        setContentView(text);
    }
}
