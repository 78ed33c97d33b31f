package uk.co.dalnotra.reader.ui.reader;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.p0_2;

import app.bridge.BridgeActivity;
import app.bridge.Chapter;
import app.bridge.PublicationManifest;
import app.sync.NoteStore;
import reader.notification.NotificationHost;
import reader.notification.PagemarkDialog;

import uk.nimbl.hackneyvs.R;

/**
 * Wires the reader toolbar: menu inflation, the hidden developer menu, and the note and pagemark
 * actions, for either a supplied old-style toolbar or the AppCompat one.
 */
public final class ToolbarController {
  /**
   * While true, the developer item is stripped from the inflated menu; it is read only when the
   * menu is built, so changing it later has no effect on an existing menu.
   */
  public boolean hideDevel = true;

  public BridgeActivity activity;

  public NotificationHost readerController;

  public Toolbar toolbar;

  public ReaderHost host;

  public interface ReaderHost {}

  /**
   * Numeric, masked PIN prompt; the entry is checked by PinConfirmListener when OK is pressed.
   */
  public static class PinDialogFragment extends androidx.fragment.app.l_2 {
    @Override
    public Dialog l0() {

      final androidx.fragment.app.p_2 activity = i();

      final EditText text = new EditText(activity);
      text.setInputType(InputType.TYPE_CLASS_NUMBER);
      text.setTransformationMethod(PasswordTransformationMethod.getInstance());

      androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(activity);

      AlertController.b_2 params = builder.a;
      params.e = "PIN";
      params.q = text;

      // The listener keeps the EditText so it can read the entry after the dialog closes.
      DialogInterface.OnClickListener clickListener = new PinConfirmListener(this, text);

      builder.d(uk.nimbl.hackneyvs.R.string.dialog_ok, clickListener);

      builder.c(uk.nimbl.hackneyvs.R.string.dialog_cancel);

      return builder.a();
    }
  }

  /**
   * appCompatToolbar must be non-null even when oldStyleToolbar is given, because its navigation
   * listener is always set below.
   */
  public ToolbarController(
      BridgeActivity activity,
      final Toolbar oldStyleToolbar,
      Toolbar appCompatToolbar,
      NotificationHost readerController,
      ReaderHost host) {
    this.activity = activity;
    this.readerController = readerController;
    this.host = host;

    // The menu is inflated and listened to only on the AppCompat toolbar; an old-style toolbar
    // gets no menu from here.
    if (oldStyleToolbar == null) {
      appCompatToolbar.n(R.menu.reader_menu);

      Menu menu = appCompatToolbar.getMenu();
      removeDevelMenuItem(menu);

      appCompatToolbar.setOnMenuItemClickListener(new Toolbar.f_2() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          onMenuItemSelected(item);
          // Returning false leaves the click unconsumed, so other handlers may still see it.
          return false;
        }
      });
      toolbar = appCompatToolbar;
    } else {
      toolbar = oldStyleToolbar;
    }

    // A long press on whichever toolbar is active opens the PIN dialog that guards the developer
    // menu.
    toolbar.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        new PinDialogFragment()
            .o0(ToolbarController.this.activity.E(), "pindialog");
        return true;
      }
    });

    // Navigation finishes the activity, so host must be a ReaderActivity or this cast fails at
    // click time.
    appCompatToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((ReaderActivity) host).finish();
      }
    });
  }

  public void removeDevelMenuItem(Menu menu) {
    if (hideDevel) {
      menu.removeItem(R.id.reader_menu_devel);
    }
  }

  /**
   * Shows the developer items as a popup anchored on the active toolbar; its item listener handles
   * nothing.
   */
  public void showDevelMenu() {
    Toolbar popupView = this.toolbar;
    p0_2 popup = new p0_2(activity, popupView);
    i.f_2 inflater = new i.f_2(activity);
    inflater.inflate(R.menu.reader_devel_menu, popup.a);
    p0_2.a_2 listener = new p0_2.a_2() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return false;
      }
    };
    popup.c = listener;
    popup.b.e();
  }

  public void onMenuItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.reader_menu_devel:
        showDevelMenu();
        return;

      // Inserts an empty note row for the current page before opening the editor, so the editor
      // always edits an existing row id.
      case R.id.reader_menu_add_note: {
        ReaderActivity readerActivity = (ReaderActivity) ToolbarController.this.host;

        PinPagesHolder drawerHelper = readerActivity.pinPagesHolder;

        // Opens the drawer only when closed, so a repeated tap does not toggle it shut.
        if (!drawerHelper.isOpen) {
          drawerHelper.drawer.open();
        }


        PublicationManifest publication = readerActivity.publication;
        Chapter.Page page = readerActivity.currentPage;

        // Save note to db.
        ContentValues values = new ContentValues();
        values.put("publication_code", publication.publicationCode);
        values.put("page_id", page.id);
        values.put("note", "");
        // Written with needs_sync 0 and no server id; the row stays local until something else
        // marks it for sync.
        values.put("needs_sync", 0);
        values.putNull("server_id");
        values.putNull("updated");

        long noteId = NoteStore.insertNote(values);

        // Open the editor and start editing the blank note.
        NoteEditorView.NoteEditorArgs args = new NoteEditorView.NoteEditorArgs(noteId, "");
        readerActivity.noteEditor.open(args);
        return;
      }

      // The page id travels in the fragment arguments, so the dialog can rebuild it after
      // recreation.
      case R.id.reader_menu_add_pagemark: {
        ReaderActivity readerActivity = (ReaderActivity) ToolbarController.this.host;
        Chapter.Page page = readerActivity.currentPage;

        PagemarkDialog dlg = new PagemarkDialog();

        Bundle args = new Bundle();
        args.putString("page_id", page.id);
        dlg.e0(args);

        dlg.o0(readerActivity.E(), "pagemark");
        return;
      }
    }
  }
}
