/*
 * Feeds a RecyclerView with one row per bus entry, each showing name, phone, price, terminal, type
 * and time. onCreateViewHolder inflates the row layout, and BusViewHolder binds its views.
 * onBindViewHolder fills the row from the list. A tap on the row is forwarded to the listener
 * together with that entry.
 */
package id.ixtanex.siti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import id.ixtanex.siti.R;
import id.ixtanex.siti.model.data.DataBus;

import java.util.List;

public class AdapterRvBus extends RecyclerView.Adapter<AdapterRvBus.BusViewHolder> {
    private String TAG="AdapterRvBus";
    /**
     * The list is held by reference, not copied; callers that change it must notify the adapter
     * before the rows update.
     */
    protected List<DataBus> dataBusList;
    private final OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(DataBus busItem);
    }


    public AdapterRvBus(List<DataBus> dataBusList, OnItemClickListener itemClickListener) {
        this.dataBusList = dataBusList;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public BusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params from the
        // RecyclerView and leaves adding it to the RecyclerView.
        View listItemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_bus, parent, false);
        return new BusViewHolder(listItemLayout);
    }

    @Override
    public void onBindViewHolder(BusViewHolder holder, int position) {
        holder.bind(dataBusList.get(position),itemClickListener);
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return dataBusList.size();
    }



    class BusViewHolder extends RecyclerView.ViewHolder{
        @BindView(R.id.list_bus_tv_name)TextView tvBusName;
        @BindView(R.id.list_bus_tv_phone)TextView tvBusPhone;
        @BindView(R.id.list_bus_tv_price)TextView tvBusPrice;
        @BindView(R.id.list_bus_tv_terminal)TextView tvBusTerminal;
        @BindView(R.id.list_bus_tv_type)TextView tvBusType;
        @BindView(R.id.list_bus_tv_time)TextView tvBusTime;

        BusViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
        }

        /**
         * A new click listener is set on each bind, so a recycled row reports the entry it now
         * shows rather than an earlier one.
         */
        void bind(final DataBus dataBus, final OnItemClickListener itemClickListener){
            tvBusName.setText(dataBus.getBis());
            tvBusPhone.setText(dataBus.getPhone());
            tvBusPrice.setText(dataBus.getPrice());
            tvBusTerminal.setText(dataBus.getTerminal());
            tvBusType.setText(dataBus.getType());
            tvBusTime.setText(dataBus.getTime());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(dataBus);
                }
            });
        }

    }
}
