/*
 * Sizes, splits and draws karaoke pages in a text view. paginate merges cues one at a time and
 * sets each merge as the page text, stopping after a cue marked as a page break or before a second
 * image would join the page, and returns the cues left for the next page. setPageText chooses the
 * typeface and padding for the page. renderPage then fills in the text, loads the image scaled to
 * the content width as a top or bottom compound drawable, and adds clickable link spans. setBlob
 * must come before renderPage on a page with an image, because the image path is resolved through
 * the blob.
 */
package app.karaoke;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.bridge.Chapter;
import app.bridge.ReaderComponent;
import app.reader.AppSupport;
import app.reader.AppUtils;
import app.dialogs.DialogUtils;
import uk.co.dalnotra.reader.ui.OpenSansTextView;
import uk.nimbl.hackneyvs.R;

public final class PageTextView extends OpenSansTextView
{
    public PageInfo pageText = null;
    public Chapter.BlobState blob;
    public ArrayList items = new ArrayList();
    public final Canvas canvas = new Canvas();
    /**
     * 1 selects the large font size and any other value selects the medium one.
     */
    public int textSizeMode;

    public PageTextView(final Context context, final String initialFontSize)
    {
        super(context);

        // Any value other than "large", including null, gives medium mode 2.
        this.textSizeMode = "large".equals(initialFontSize) ? 1 : 2;

        // Unit 0 is pixels, which matches the pixel value getDimension returns.
        setTextSize(0, this.getFontSize());
        setLineSpacing(0.0f, this.getResources().getDimension(R.dimen.karaoke_line_spacing_multiplier));
    }

    private float getFontSize()
    {
        return (this.textSizeMode == 1) ? this.getResources().getDimension(R.dimen.karaoke_font_size_large) : this.getResources().getDimension(R.dimen.karaoke_font_size_medium);
    }

    private int getKaraokeContentWidth()
    {
        final int width = this.getContext().getResources().getDisplayMetrics().widthPixels;

        // Only in landscape is the width narrowed to the pager's
        // layout weight as a percentage, e.g. weight 60 on 1920px gives 1152px.
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return width;
        }

        // Inflated without a parent only to read the pager's layout weight; the view is never
        // attached.
        final View pager = LayoutInflater.from(this.getContext()).inflate(R.layout.blob_layout_karaoke_activity, null).findViewById(R.id.blob_karaoke_pager);

        if (pager == null)
            return width;

        return (int) (((LinearLayout.LayoutParams)pager.getLayoutParams()).weight / 100.0f * width);
    }

    /**
     * Treats the dimension as a multiple of the font size and rounds to the nearest pixel: at a
     * 40px font, 1.5 gives 60 + 0.5 = 60.5, which truncates to 60.
     */
    public final int emsToPx(final int dimenResourceId) {
        return (int) (this.getFontSize() * this.getResources().getDimension(dimenResourceId) + 0.5f);
    }

    public final List<PageInfo> paginate(final List<PageInfo> cueList) {
        // The page text width is the content width less the left and right padding, and the view
        // is fixed to that width so text wraps as it will be shown.
        final int textWidth = this.getKaraokeContentWidth() - this.emsToPx(R.dimen.karaoke_padding_left_right_ems) * 2;
        int breakIndex = -1;
        List<PageInfo> nextPage = new Vector<>(0);
        this.setWidth(textWidth);

        int cueIndex;
        PageInfo cue;
        search:
        {
            for (cueIndex = 0; cueIndex < cueList.size(); ++cueIndex) {
                // Each pass merges again from the first cue, so cue holds cues 0 to cueIndex.
                cue = BlobParser.mergeCues(cueList.subList(0, cueIndex + 1));

                // The cue that carries the page break stays on this page, and a merged page that
                // has an image also ends here when the next cue brings another image. For cues A,
                // B (with a page break), C: pass 0 sets A, pass 1 sets A+B and stops, so [C] is
                // returned.
                if (cueList.get(cueIndex).pageBreak || (cue.imagePath != null && cueIndex + 1 < cueList.size() && cueList.get(cueIndex + 1).imagePath != null))
                {
                    this.setPageText(cue);
                    break search;
                }

                this.setPageText(cue);
                breakIndex = cueIndex;
            }

            // Reached when the loop merged every cue without a break, so the last index is used
            // and nextPage stays empty.
            cueIndex = breakIndex;
        }
        if (cueIndex != -1) {
            if (cueIndex < cueList.size() - 1) {
                // A view of the remaining cues rather than a copy, so it reflects later changes to
                // cueList.
                nextPage = cueList.subList(cueIndex + 1, cueList.size());
            }
        } else {
            this.setPageText(cueList.get(0));
            nextPage = cueList.subList(1, cueList.size());
        }
        return nextPage;
    }

    public PageInfo getPageText() { return this.pageText; }
    public void setBlob(final Chapter.BlobState blob) { this.blob = blob; }

    public void setPageText(final PageInfo pageInfo)
    {
        this.pageText = pageInfo;
        // Only the exact style "italic" is honoured; null or any other style resets to normal, so
        // a reused view does not keep italics from an earlier page.
        if ("italic".equals(this.pageText.fontStyle)) {
            this.setTypeface((Typeface)null, Typeface.ITALIC);
        } else {
            this.setTypeface((Typeface)null, Typeface.NORMAL);
        }
        final int paddingLeftRight = this.emsToPx(R.dimen.karaoke_padding_left_right_ems);
        int paddingTop = this.emsToPx(R.dimen.karaoke_page_padding_top_ems);
        int paddingBottom = this.emsToPx(R.dimen.karaoke_page_padding_bottom_ems);

        // An image at the top (position 1) replaces the top padding, and one at the bottom
        // (position 3) replaces the bottom padding.
        if (this.pageText.imagePath != null) {
            if (this.pageText.imagePosition == 1) {
                paddingTop = 0;
            }

            if (this.pageText.imagePosition == 3) {
                paddingBottom = 0;
            }
        }

        this.setPadding(paddingLeftRight, paddingTop, paddingLeftRight, paddingBottom);
    }

    public final void renderPage()
    {
        if (this.pageText == null)
            return;

        if (this.pageText.text != null) {

            // Leading newlines are swapped for zero-width spaces up to the first other character,
            // and the same is done from the end below. Replacing them instead of removing them
            // keeps the length, so link offsets into the text stay valid.
            for (int index = 0; index < this.pageText.text.length(); ++index) {
                final StringBuilder text = new StringBuilder(this.pageText.text);
                if (text.charAt(index) != '\n') {
                    break;
                }
                text.setCharAt(index, '\u200b');
                this.pageText.text = text.toString();
            }

            for (int index = this.pageText.text.length() - 1; index > -1; --index) {
                final StringBuilder text = new StringBuilder(this.pageText.text);
                if (text.charAt(index) != '\n') {
                    break;
                }
                text.setCharAt(index, '\u200b');
                this.pageText.text = text.toString();
            }

            // A spannable buffer lets the link spans be added to getText() further down.
            this.setText((CharSequence)this.pageText.text, TextView.BufferType.SPANNABLE);
        }

        if (this.pageText.imagePath != null) {

            // The image path is relative to the karaoke image directory and is resolved through
            // the blob.
            final String resolvedPath = this.blob.resolvePath(this.blob.karaoke.imageDir + this.pageText.imagePath);

            Drawable drawable = null;
            ReaderComponent app = AppSupport.getComponent(this.getContext());
            // A failed load leaves drawable null, which skips the image below.
            try (InputStream in = app.getBookAssets().openStream(resolvedPath)) {
                drawable = Drawable.createFromStream(in, null);
            }
            catch (IOException e) {e.printStackTrace();}

            int width = this.getKaraokeContentWidth();

            // A bounds-only decode reads the size without loading pixels. Each decode opens a
            // fresh stream because the previous one has been consumed.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            int imageH = -1;
            try (InputStream in = app.getBookAssets().openStream(resolvedPath)) {BitmapFactory.decodeStream(in, null, options); imageH=options.outHeight;} catch (Exception error){}
            float imageHeight = imageH;

            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            int imageW = -1;
            try (InputStream in = app.getBookAssets().openStream(resolvedPath)) {BitmapFactory.decodeStream(in, null, options); imageW=options.outWidth;} catch (Exception error){}
            float imageWidth = imageW;
            // Height keeps the image's aspect ratio at full content width: an 800x600 image on
            // 1080px gives 600/800*1080 = 810.
            int height = (int)( (imageHeight/imageWidth) * width);

            if (drawable != null && width > 0 && height > 0) {
                // setCompoundDrawables uses these bounds as given, so they set the drawn size.
                drawable.setBounds(0, 0, width, height);
                final int verticalSpace = emsToPx(R.dimen.karaoke_image_padding_top_ems);
                // Above the text only a fixed gap is used; below it, the gap is computed from the
                // measured text height.
                if (this.pageText.imagePosition == 1) {
                    this.setCompoundDrawablePadding(verticalSpace);
                } else {
                    final int contentWidth = this.getKaraokeContentWidth() - emsToPx(R.dimen.karaoke_padding_left_right_ems) * 2;
                    final TextPaint paint = this.getPaint();
                    final Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
                    final float textHeightMultiplier = this.getResources().getDimension(R.dimen.karaoke_line_spacing_multiplier);

                    // Measures the text at the page text width with the same line spacing
                    // multiplier, to find the height it will take.
                    final StaticLayout textLayout = new StaticLayout(this.pageText.text, paint, contentWidth, alignment, textHeightMultiplier, 0f, true);

                    textLayout.draw(this.canvas);

                    final int textHeight = textLayout.getHeight();
                    final int orientation = this.getContext().getResources().getConfiguration().orientation;
                    // In landscape the action bar height is taken off the screen height.
                    final int verticalOffset = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? AppUtils.getActionBarHeight(this.getContext()) : 0;
                    final int availableHeight = this.getContext().getResources().getDisplayMetrics().heightPixels - verticalOffset;
                    final int topPadding = emsToPx(R.dimen.karaoke_page_padding_top_ems);
                    final int bottomPadding = emsToPx(R.dimen.karaoke_image_padding_bottom_ems);

                    // Push the image to the bottom of the screen when text and image fit
                    if (topPadding + textHeight + bottomPadding + height < availableHeight) {
                        // The gap fills the rest of the screen: with 1800px available, top padding
                        // 40, text 600 and image 810, the gap is 1800-40-600-810 = 350.
                        this.setCompoundDrawablePadding(availableHeight - topPadding - textHeight - height);
                    } else {
                        this.setCompoundDrawablePadding(bottomPadding);
                    }
                }
                // Only positions 1 and 3 place the image; any other value leaves no compound
                // drawable.
                this.setCompoundDrawables(null, (this.pageText.imagePosition == 1) ? drawable : null, null, (this.pageText.imagePosition == 3) ? drawable : null);
            }
        }

        if (!this.pageText.links.isEmpty()) {
            for (PageInfo.Link link : this.pageText.links) {
                // The cast holds because the text was set as a spannable buffer.
                final Spannable spannable = (Spannable)this.getText();
                final MovementMethod method = LinkMovementMethod.getInstance();
                // Without a link movement method, taps would not reach the clickable spans.
                this.setMovementMethod(method);

                ClickableSpan span = new ClickableSpan() {
                    @Override
                    public void onClick(final View widget) {
                        // Ignores taps when the view's context does not lead to a
                        // FragmentActivity.
                        final FragmentActivity host = AppUtils.unwrapContext(PageTextView.this.getContext(), FragmentActivity.class);
                        if (host == null)
                            return;

                        // The linked words as shown, taken from the link's range, are passed
                        // together with the link's url.
                        final String linkText = PageTextView.this.getText().subSequence(link.start, link.start + link.length).toString();
                        DialogUtils.showMessage(host.getSupportFragmentManager(), linkText, link.url);
                    }

                    @Override
                    public void updateDrawState(final TextPaint ds)
                    {
                        // Colours the link and removes the default underline.
                        ds.setColor(PageTextView.this.getResources().getColor(R.color.karaoke_clickable));
                        ds.setUnderlineText(false);
                    }
                };
                // The span is exclusive at both ends, so it does not grow when text is
                // inserted at its edges.
                spannable.setSpan(span, link.start, link.start + link.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }


    }

}
