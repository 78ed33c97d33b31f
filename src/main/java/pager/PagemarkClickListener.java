/*
 * Forwards a tap on a pagemark icon to the adapter's listener, reading adapter.listener at tap
 * time and passing the pagemark record captured at binding.
 */
package pager;

import android.view.View;

import app.sync.PagemarkStore.PagemarkRecord;

public final class PagemarkClickListener implements View.OnClickListener {
  public final PagesAdapter adapter;
  public final PagemarkRecord pagemark;

  public PagemarkClickListener(PagesAdapter adapter, PagemarkRecord pagemark) {
    this.adapter = adapter;
    this.pagemark = pagemark;
  }

  @Override
  public void onClick(View view) {
    adapter.listener.onPagemarkTapped(pagemark);
  }
}
