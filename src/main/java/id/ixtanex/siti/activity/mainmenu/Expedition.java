/*
 * Shows the activity_main_menu_expedition layout and adds no views, listeners or other behavior of
 * its own.
 */
package id.ixtanex.siti.activity.mainmenu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import id.ixtanex.siti.R;

public class Expedition extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_expedition);

    }
}
