/*
 * Shows the in-progress tab's layout and nothing more; it loads no data and adds no behavior to
 * the inflated views.
 */
package id.ixtanex.siti.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import id.ixtanex.siti.R;

public class HistoryInProgressFragment extends Fragment {




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_on_progress_history, container, false);

        return view;
    }

    /**
     * Only calls the superclass, so nothing is wired to the views in this layout.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }
}
