/*
 * Opens a screen that only sets the rental menu layout and has no behaviour of its own.
 */
package id.ixtanex.siti.activity.mainmenu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import id.ixtanex.siti.R;

public class Rental extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_rental);
    }
}
