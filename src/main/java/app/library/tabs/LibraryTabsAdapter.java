/*
 * Supplies a ViewPager2 with three tab pages, creating a new fragment whenever the pager asks for
 * a position.
 */
package app.library.tabs;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public final class LibraryTabsAdapter extends FragmentStateAdapter {
    public LibraryTabsAdapter(final androidx.fragment.app.FragmentActivity activity) {
        super(activity);
    }

    @Override
    public final int getItemCount() {
        return 3;
    }

    /**
     * Page order matches PagerState.buttonIds: My courses, Available, Completed.
     */
    @Override
    public final Fragment createFragment(int position) {
        if (position == 0) {
            return new MyCoursesFragment();
        } else if (position == 1) {
            return new AvailableTabFragment();
        }
        // Any position other than 0 and 1 yields the completed tab; the item count limits that to
        // position 2.
        return new CompletedTabFragment();
    }
}
