/*
 * Feeds a RecyclerView with completed order history entries, one row each with status, creation
 * time, pickup location and drop-off location. onCreateViewHolder inflates the rows, and
 * MyViewHolder looks up their four text views once. Each bind fills those views from one entry and
 * sends taps on the row to the listener with that entry.
 */
package id.ixtanex.siti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.ixtanex.siti.R;
import id.ixtanex.siti.model.data.DataHistory;

import java.util.List;

public class AdapterRvHistoryCompleted extends RecyclerView.Adapter<AdapterRvHistoryCompleted.MyViewHolder> {
    /**
     * The caller's list is used directly, so the row count follows its current size.
     */
    private List<DataHistory> dataHistoryList;
    private final OnItemClickListener itemClickListener;
    private static final String TAG = "AdapterRvHistoryCompleted";

    public interface OnItemClickListener {
        void onItemClick(DataHistory historyItem);
    }

    public AdapterRvHistoryCompleted(List<DataHistory> dataHistoryList, OnItemClickListener itemClickListener) {
        this.dataHistoryList = dataHistoryList;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the RecyclerView adds the row itself.
        View listItemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_history_completed, parent, false);
        return new MyViewHolder(listItemLayout);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.bind(dataHistoryList.get(position),itemClickListener);
    }

    @Override
    public int getItemCount() {
        return dataHistoryList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView order_status, order_time, order_pickup_loc, order_dropoff_loc;

        public MyViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder, so binding a recycled row does not search
            // the view tree again.
            order_status = (TextView) itemView.findViewById(R.id.list_history_order_status);
            order_time=(TextView)itemView.findViewById(R.id.list_history_order_time);
            order_pickup_loc = (TextView) itemView.findViewById(R.id.list_history_order_pickup);
            order_dropoff_loc = (TextView) itemView.findViewById(R.id.list_history_order_dropoff);
        }

        public void bind(final DataHistory dataHistory, final OnItemClickListener itemClickListener){
            order_status.setText(dataHistory.getStatus());
            order_time.setText(dataHistory.getOrder_created_at());
            order_pickup_loc.setText(dataHistory.getOrder_location_from());
            order_dropoff_loc.setText(dataHistory.getOrder_location_to());

            // Replaced on each bind, so a tap on a recycled row reports the entry it currently
            // shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(dataHistory);
                }
            });
        }

    }
}
