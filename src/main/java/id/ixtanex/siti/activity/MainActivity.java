/*
 * Builds the launcher screen once, in onCreate. It inflates the layout, pages two fragments
 * through a ViewPager whose tab strip is a SmartTabLayout, and makes this activity the click
 * listener of the profile button. onClick only starts another screen, and no state is kept between
 * calls.
 */
package id.ixtanex.siti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import id.ixtanex.siti.R;
import id.ixtanex.siti.fragment.MainHistoryFragment;
import id.ixtanex.siti.fragment.MainHomeFragment;

/**
 * Launcher. Hosts the home menu and the history tabs; the profile button opens ProfileActivity.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Tab order follows the add calls: position 0 is MainHomeFragment and position 1 is
        // MainHistoryFragment. The tests click tabs by these indexes.
        FragmentPagerItemAdapter fragmentPagerItemAdapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add(R.string.title_home, MainHomeFragment.class)
                .add(R.string.title_history, MainHistoryFragment.class)
                .create());

        // setContentView must come first, or findViewById returns null here and setAdapter throws.
        ViewPager viewPagerMain = (ViewPager) findViewById(R.id.viewpager_main);
        viewPagerMain.setAdapter(fragmentPagerItemAdapter);
        ((SmartTabLayout) findViewById(R.id.tabs_main)).setViewPager(viewPagerMain);

        // Only this view gets the listener, so onClick needs no check of which view was tapped.
        findViewById(R.id.main_btn_profile).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, ProfileActivity.class));
        // Must follow startActivity so that the fade pair applies to the transition just started.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
