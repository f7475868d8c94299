/*
 * Supplies autocomplete rows of places, showing each place's description and filtering on the
 * start of its address. getFilter returns nameFilter. Its performFiltering builds the suggestions
 * list from placesAll, and its publishResults swaps the adapter's rows for those matches. getView
 * reads from that same list. Choosing a row puts the place's name into the text field.
 */
package id.ixtanex.siti.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import id.ixtanex.siti.R;
import id.ixtanex.siti.model.data.DataPlace;

import java.util.ArrayList;

public class AdapterAutoCompletePlace extends ArrayAdapter<DataPlace> implements Filterable {

    private static final String TAG = "AdapterPlace";
    private Context context;
    private int viewResourceId;
    private ArrayList<DataPlace> places;
    /**
     * This is the same list object as places, set in the constructor, so the filter scans whatever
     * rows the adapter holds at that moment.
     */
    private ArrayList<DataPlace> placesAll;
    /**
     * Reused across filter runs and cleared before each one.
     */
    private ArrayList<DataPlace> suggestions;


    /**
     * ArrayAdapter holds this same list, so clear() and add() in publishResults change places too,
     * keeping getView in step with the filtered rows. The filter narrows the rows of that same
     * list, and the caller's next refill brings the whole set back.
     */
    public AdapterAutoCompletePlace(Context mcontext, int viewResourceId, ArrayList<DataPlace> places ) {
        super(mcontext, viewResourceId,places);
        this.viewResourceId=viewResourceId;
        this.places = places;
        this.placesAll = places;
        this.suggestions = new ArrayList<>();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no recycled view to reuse.
        if (convertView == null) {
            LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = l.inflate(viewResourceId, null);
        }
        // position indexes the filtered list, because publishResults rewrote it.
        DataPlace place= places.get(position);
        if (place!=null)
        {
            TextView txtDesc = (TextView) convertView.findViewById(R.id.list_place_tv_desc);
            if (txtDesc != null)
            {
                txtDesc.setText(place.getPlaceDesc());
            }
        }

        return convertView;
    }

    Filter nameFilter = new Filter()
    {
        @Override
        public String convertResultToString(Object resultValue)
        {
            // On selection the field receives the place name, while matching uses the address and
            // the row shows the description.
            return ((DataPlace) resultValue).getPlaceName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // Android runs this off the UI thread; a null constraint yields empty results, which
            // publishResults ignores.
            if (constraint != null)
            {
                if (suggestions != null) {
                    suggestions.clear();
                }
                if (placesAll!=null){
                    for (DataPlace pl : placesAll)
                    {
                        // Case-insensitive prefix match: "jal" matches the address "Jalan
                        // Sudirman" but not "Gang Jalan".
                        if (pl.getPlaceAddress().toLowerCase().startsWith(constraint.toString().toLowerCase()))
                        {
                            suggestions.add(pl);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                if (suggestions!=null) {
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }

                return filterResults;
            }
            else
            {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results)
        {
            ArrayList<DataPlace> filteredList = (ArrayList<DataPlace>) results.values;
            // When nothing matches (count 0), the rows are left as they were, so the earlier list
            // stays on screen.
            if (results != null && results.count > 0)
            {
                clear();
                for (DataPlace c : filteredList)
                {
                    add(c);
                }
                // Tells the dropdown to redraw with the new rows.
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

}
