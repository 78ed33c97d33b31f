/*
 * ViewPager adapter for karaoke text pages: instantiateItem wraps a rendered PageTextView in a
 * ScrollView for each position, optionally in reverse page order, and holders keeps the ScrollView
 * of each live position until destroyItem drops it.
 */
package app.blob;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import app.bridge.Chapter;
import app.karaoke.PageInfo;
import app.karaoke.PageTextView;

import uk.nimbl.hackneyvs.R;

public final class PageAdapter extends PagerAdapter {
    public List<PageInfo> pages = null;
    public Chapter.BlobState blob;
    public View.OnClickListener clickListener;
    /**
     * Keyed by adapter position, not page index, so with reversed set the keys differ from page
     * numbers.
     */
    public SparseArray<PageHolder> holders = new SparseArray<>();
    public final boolean reversed;

    public PageAdapter(List<PageInfo> pages, Chapter.BlobState blob, View.OnClickListener clickListener, boolean reversed) {
        super();
        this.pages = pages;
        this.blob = blob;
        this.clickListener = clickListener;
        this.reversed = reversed;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        holders.remove(position);
    }

    @Override
    public final int getCount() {
        return pages.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        PageInfo pageInfo = pages.get(resolvePosition(position));

        final ScrollView scrollView = new ScrollView(container.getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        PageHolder holder = new PageHolder(scrollView);

        // Needs blob.karaoke non-null for the text size; text and blob are set before renderPage
        // draws the page.
        PageTextView pageTextView = new PageTextView(scrollView.getContext(), blob.karaoke.textSize);
        pageTextView.setTextColor(pageTextView.getContext().getResources().getColor(R.color.karaoke_text));
        pageTextView.setPageText(pageInfo);
        pageTextView.setBlob(blob);
        pageTextView.renderPage();
        pageTextView.setOnClickListener(clickListener);

        scrollView.addView(pageTextView);
        container.addView(scrollView);
        holders.put(position, holder);

        // The ScrollView itself is the page key, matched by identity in isViewFromObject and
        // removed in destroyItem.
        return scrollView;
    }

    @Override
    public final boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Maps an adapter position to a page index; with 5 pages and reversed set, position 0 shows
     * page 4 and position 4 shows page 0.
     */
    public final int resolvePosition(int position) {
        if (reversed) {
            return pages.size() - 1 - position;
        }
        return position;
    }

    public static final class PageHolder {
        public ScrollView scrollView;

        public PageHolder(ScrollView scrollView) {
            this.scrollView = scrollView;
        }
    }
}
