/*
 * Sidebar panel that inflates its layout into itself, gives the RecyclerView inside a vertical
 * linear layout for a PagemarkListAdapter, and wires a close button that switches the sidebar back
 * to its chapter list. onFinishInflate must run before setAdapter, because until then recyclerView
 * is null.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import uk.nimbl.hackneyvs.R;

public class GlobalPagemarkListView extends FrameLayout {
    /**
     * Marker interface with no methods; the close button casts whatever listener is set to
     * SidebarView.
     */
    public interface OnFinishListener {}

    public RecyclerView recyclerView;
    public OnFinishListener finishListener;

    public GlobalPagemarkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();

        final Context context = getContext();

        LayoutInflater.from(context).inflate(
                R.layout.reader_global_pagemark_list_view,
                this,
                true
        );

        recyclerView = findViewById(
                R.id.reader_global_pagemark_list_recyclerview
        );

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        findViewById(R.id.global_pagemark_list_close_button).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A listener of any other type throws ClassCastException on click, and
                        // with no listener set the button does nothing.
                        if (finishListener != null) {
                            ((SidebarView) finishListener).showChapterList();
                        }
                    }
                }
        );
    }

    public void setAdapter(PagemarkListAdapter adapter) {
        // The adapter is passed straight to the list; this view keeps no reference to it.
        recyclerView.setAdapter(adapter);
    }

    public void setOnFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }


}
