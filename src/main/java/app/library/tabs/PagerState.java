/*
 * Links a ViewPager2 to three tab buttons. Clicking button i moves the pager to page i, and each
 * page change marks only the matching button as selected. The button list follows the order of
 * buttonIds, so button positions must line up with page positions.
 */
package app.library.tabs;

import android.view.View;
import android.widget.Button;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import uk.nimbl.hackneyvs.R;

public final class PagerState
{
    /**
     * This order fixes each button's page position; myCoursesIndex and availableIndex are found by
     * searching it, so reordering the array updates them.
     */
    public final static int [] buttonIds = { R.id.btn_my_courses, R.id.btn_available, R.id.btn_completed };

    public ViewPager2 viewPager;

    public int myCoursesIndex;
    public int availableIndex;

    public PageChangeListener pageListener;

    public ArrayList<Button> buttons = new ArrayList<>();

    public
    PagerState (View parentView, ViewPager2 pager)
    {
        viewPager = pager;

        pageListener = new PageChangeListener ();
        pager.registerOnPageChangeCallback (pageListener);

        for (int i = 0; i < buttonIds.length; i++)
        {
            // All three ids must be present in parentView, because the result is used without a
            // null check.
            Button b = parentView.findViewById (buttonIds [i]);
            buttons.add (b);
            b.setOnClickListener (new TabClickListener (i));

            if (buttonIds [i] == R.id.btn_my_courses)
                myCoursesIndex = i;
            if (buttonIds [i] == R.id.btn_available)
                availableIndex = i;
        }
    }

    public final class PageChangeListener extends ViewPager2.OnPageChangeCallback
    {
        // Marks only the button of the selected page as selected
        @Override
        public void onPageSelected (int position)
        {
            for (int i = 0; i < buttons.size (); i++)
            {
                Button b = buttons.get (i);
                b.setSelected (i == position);
            }
        }
    }

    public final class TabClickListener implements View.OnClickListener
    {
        public int position;

        public
        TabClickListener (int tabPosition)
        {
            // Fixed at creation, so each button always selects the same page.
            position = tabPosition;
        }

        @Override
        public void onClick (View view)
        {
            viewPager.setCurrentItem (position);
        }
    }
}
