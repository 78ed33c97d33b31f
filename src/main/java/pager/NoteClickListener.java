/*
 * Forwards a tap on a note icon to the adapter's listener, passing the note record captured when
 * the icon was bound.
 */
package pager;

import android.view.View;

import app.sync.NoteStore.NoteRecord;

public final class NoteClickListener implements View.OnClickListener {
  public final PagesAdapter adapter;
  public final NoteRecord note;

  public NoteClickListener(PagesAdapter adapter, NoteRecord note) {
    this.adapter = adapter;
    this.note = note;
  }

  @Override
  public void onClick(View view) {
    adapter.listener.onNoteTapped(note);
  }
}
