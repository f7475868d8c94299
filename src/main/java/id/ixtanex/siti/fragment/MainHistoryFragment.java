/*
 * Builds the history screen as two swipeable tabs, in progress first and completed second, each
 * backed by its own fragment class. The pager and the tab strip are both set up once, in
 * onCreateView.
 */
package id.ixtanex.siti.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import id.ixtanex.siti.R;

public class MainHistoryFragment extends Fragment {

    private SmartTabLayout tabLayoutHistory;
    private ViewPager viewPagerHistory;





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main_history, container, false);

        // The child fragment manager makes the tab fragments live inside this fragment and be
        // managed with it; the order of the add calls sets the tab order.
        FragmentPagerItemAdapter fragmentPagerItemAdapter = new FragmentPagerItemAdapter(
                getChildFragmentManager(), FragmentPagerItems.with(getActivity())
                .add(R.string.title_history_in_progress, HistoryInProgressFragment.class)
                .add(R.string.title_history_completed, HistoryCompletedFragment.class)
                .create());

        viewPagerHistory = (ViewPager) view.findViewById(R.id.viewpager_history);
        viewPagerHistory.setAdapter(fragmentPagerItemAdapter);

        tabLayoutHistory = (SmartTabLayout) view.findViewById(R.id.tabs_history);
        // Linking the strip to the pager keeps tab taps and swipes in step.
        tabLayoutHistory.setViewPager(viewPagerHistory);

        return view;
    }

}
