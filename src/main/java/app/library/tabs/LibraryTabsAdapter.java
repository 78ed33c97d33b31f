package app.library.tabs;

import androidx.viewpager2.adapter.FragmentStateAdapter;

public final class LibraryTabsAdapter extends FragmentStateAdapter {
    public LibraryTabsAdapter(final androidx.fragment.app.p_2 fragment) {
        super(fragment);
    }

    @Override
    public final int getItemCount() {
        // The tab count is fixed at three pages.
        return 3;
    }
}
