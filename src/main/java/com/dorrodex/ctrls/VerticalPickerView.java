/*
 * Vertical list of strings built on a RecyclerView inside a FrameLayout, with a remembered
 * selected index. Every constructor creates the backing list before calling init. init wires a
 * linear layout manager, the inner adapter, and a scroll listener that calls onScrollIdle each
 * time scrolling settles. setItems copies strings into the backing list and refreshes the adapter.
 * setSelectedPosition stores an in-range index and scrolls to it, and getSelectedItem reads it
 * back. The adapter reads the outer list directly, so that list is the only source of rows.
 */
package com.dorrodex.ctrls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class VerticalPickerView extends FrameLayout {

    private RecyclerView recyclerView;
    private List<String> items;
    private int selectedPosition;
    private PickerAdapter adapter;

    public VerticalPickerView(Context context) {
        super(context);

        items = new ArrayList<>();
        selectedPosition = 0;

        init();
    }

    public VerticalPickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        items = new ArrayList<>();
        selectedPosition = 0;

        init();
    }

    public VerticalPickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        items = new ArrayList<>();
        selectedPosition = 0;

        init();
    }

    private void init(){
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new PickerAdapter();
        recyclerView.setAdapter(adapter);

        // 监听滚动完成事件
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onScrollIdle();
                }
            }
        });

        addView(recyclerView);
    }

    private void onScrollIdle() {
    }

    /**
     * The cast is sound because onCreateViewHolder builds each row as a TextView.
     */
    private static class PickerViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        PickerViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }

    private class PickerAdapter extends RecyclerView.Adapter<PickerViewHolder> {

        @NonNull
        @Override
        public PickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView textView = new TextView(parent.getContext());
            textView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            // Padding here is 16 raw pixels on each side, while the text size is 18 dp.
            textView.setPadding(16, 16, 16, 16);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setTextColor(Color.BLACK);
            return new PickerViewHolder(textView);
        }

        @Override
        public void onBindViewHolder(@NonNull PickerViewHolder holder, int position) {
            holder.textView.setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public void setItems(List<String> items) {
        // The caller's list is copied, so later changes to it do not reach the picker. The
        // selected index is not reset: with index 5 and 3 new items, getSelectedItem returns null.
        this.items.clear();
        this.items.addAll(items);

        adapter.notifyDataSetChanged();
    }

    public String getSelectedItem() {
        // Returns null for an empty list or for an index outside it.
        return 0 <= selectedPosition && selectedPosition < items.size() ? items.get(selectedPosition) : null;
    }

    public void setSelectedPosition(int position) {
        // Out-of-range positions are ignored: with 3 items, a position of 3 or -1 leaves the
        // selection and the scroll unchanged.
        if (0 <= position && position < items.size()) {
            selectedPosition = position;
            recyclerView.scrollToPosition(position);
        }
    }
}
