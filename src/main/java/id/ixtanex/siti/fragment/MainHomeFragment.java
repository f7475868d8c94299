/*
 * Shows the home menu of ten text items, each of which opens a different activity with a fade
 * transition. onCreateView inflates the layout, and viewInit finds every item and registers this
 * fragment as its click listener, so a single onClick serves all ten by switching on the view id.
 */
package id.ixtanex.siti.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.ixtanex.siti.R;
import id.ixtanex.siti.activity.mainmenu.Bus;
import id.ixtanex.siti.activity.mainmenu.Expedition;
import id.ixtanex.siti.activity.mainmenu.Flight;
import id.ixtanex.siti.activity.mainmenu.NearbyPlace;
import id.ixtanex.siti.activity.mainmenu.Parking;
import id.ixtanex.siti.activity.mainmenu.Rental;
import id.ixtanex.siti.activity.mainmenu.Taxi;
import id.ixtanex.siti.activity.mainmenu.Toll;
import id.ixtanex.siti.activity.mainmenu.Train;
import id.ixtanex.siti.activity.mainmenu.VehicleTax;

/**
 * Implementing the listener here lets all menu items share one handler.
 */
public class MainHomeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "MainHomeFgmt";

    /**
     * Menu items are TextViews used as buttons; all ten are set in viewInit.
     */
    private TextView btnTaxi;
    private TextView btnBus;
    private TextView btnTrain;
    private TextView btnFlight;
    private TextView btnToll;
    private TextView btnParking;
    private TextView btnRental;
    private TextView btnExpedition;
    private TextView btnTax;
    private TextView btnNearbyPlace;





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main_home, container, false);

        viewInit(view);

        return view;
    }

    /**
     * Each case starts the matching activity and then calls overridePendingTransition with
     * fadein/fadeout, which has to come right after startActivity to apply to that launch. Any id
     * outside these ten falls through and does nothing.
     */
    @Override
    public void onClick(View v) {
        // Onclick Listener for View, allows you to use Switch for buttons
        switch (v.getId()) {
            case R.id.main_menu_tv_taxi:
                startActivity(new Intent(getActivity(), Taxi.class));
                getActivity().overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                break;
            case R.id.main_menu_tv_bus:
                startActivity(new Intent(getActivity(), Bus.class));
                getActivity().overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                break;
            case R.id.main_menu_tv_train:
                startActivity(new Intent(getActivity(), Train.class));
                getActivity().overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                break;
            case R.id.main_menu_tv_flight:
                startActivity(new Intent(getActivity(), Flight.class));
                getActivity().overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                break;
            case R.id.main_menu_tv_toll:
                startActivity(new Intent(getActivity(), Toll.class));
                getActivity().overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                break;
            case R.id.main_menu_tv_parking:
                startActivity(new Intent(getActivity(), Parking.class));
                getActivity().overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                break;
            case R.id.main_menu_tv_rental:
                startActivity(new Intent(getActivity(), Rental.class));
                getActivity().overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                break;
            case R.id.main_menu_tv_expedition:
                startActivity(new Intent(getActivity(), Expedition.class));
                getActivity().overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                break;
            case R.id.main_menu_tv_tax:
                startActivity(new Intent(getActivity(), VehicleTax.class));
                getActivity().overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                break;
            case R.id.main_menu_tv_nearby_place:
                startActivity(new Intent(getActivity(), NearbyPlace.class));
                getActivity().overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                break;

        }
    }

    /**
     * Looks the ids up in the freshly inflated view rather than in the activity, because it runs
     * inside onCreateView before that view is attached. Each id must exist in fragment_main_home,
     * since every result is used without a null check.
     */
    private void viewInit(View view) {

        btnTaxi = (TextView) view.findViewById(R.id.main_menu_tv_taxi);
        btnTaxi.setOnClickListener(this);
        btnBus = (TextView) view.findViewById(R.id.main_menu_tv_bus);
        btnBus.setOnClickListener(this);
        btnTrain = (TextView) view.findViewById(R.id.main_menu_tv_train);
        btnTrain.setOnClickListener(this);
        btnFlight = (TextView) view.findViewById(R.id.main_menu_tv_flight);
        btnFlight.setOnClickListener(this);
        btnToll = (TextView) view.findViewById(R.id.main_menu_tv_toll);
        btnToll.setOnClickListener(this);
        btnParking = (TextView) view.findViewById(R.id.main_menu_tv_parking);
        btnParking.setOnClickListener(this);
        btnRental = (TextView) view.findViewById(R.id.main_menu_tv_rental);
        btnRental.setOnClickListener(this);
        btnExpedition= (TextView) view.findViewById(R.id.main_menu_tv_expedition);
        btnExpedition.setOnClickListener(this);
        btnTax= (TextView) view.findViewById(R.id.main_menu_tv_tax);
        btnTax.setOnClickListener(this);
        btnNearbyPlace = (TextView) view.findViewById(R.id.main_menu_tv_nearby_place);
        btnNearbyPlace.setOnClickListener(this);
    }

}
