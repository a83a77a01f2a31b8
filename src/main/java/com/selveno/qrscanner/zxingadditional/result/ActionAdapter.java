/*
 * A RecyclerView adapter that shows one full-width button per label and reports each click, by
 * adapter position, to a listener that may be absent.
 */
package com.selveno.qrscanner.zxingadditional.result;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One button for each action label.
 */
public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final Button button;

        ViewHolder(Button button) {
            super(button);
            this.button = button;
        }
    }

    private final Context context;
    private final String[] labels;
    private OnItemClickListener listener;

    public ActionAdapter(Context context, String[] labels) {
        this.context = context;
        this.labels = labels;
    }

    /**
     * The listener can be set before or after binding, because the click handler reads the field
     * at click time; while it is null, clicks are ignored.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Button button = new Button(context);
        button.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(button);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.button.setText(labels[position]);
        // The position is read at click time through getAdapterPosition rather than taken from the
        // bound position, so it stays correct after items move. It can be NO_POSITION, -1, if the
        // holder has been removed.
        holder.button.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(v, holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return labels.length;
    }
}
