/*
 * Sets up toolbar behaviour for the reader screen. The constructor picks the active toolbar, makes
 * a long press on it open a PIN dialog, and makes the sidebar header's navigation button finish
 * the host. A matching PIN leads through PinConfirmListener to showDevelMenu. onMenuItemSelected
 * handles the note, pagemark and developer items; the note action inserts a blank note row before
 * opening the editor on its id.
 */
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.bridge.BaseActivity;
import app.bridge.Chapter;
import app.bridge.PublicationManifest;
import app.sync.NoteStore;
import reader.notification.DevelMenuHandler;
import reader.notification.PagemarkDialog;

import uk.nimbl.hackneyvs.R;

/**
 * Wires the reader toolbar: menu inflation, the hidden developer menu, and the note and pagemark
 * actions, on the app bar when there is one, else on the sidebar header toolbar.
 */
public final class ToolbarController {
  /**
   * Read only in removeDevelMenuItem; the PIN popup reaches the developer items regardless.
   */
  public boolean hideDevel = true;

  public BaseActivity activity;

  public DevelMenuHandler develMenuHandler;

  public Toolbar toolbar;

  /**
   * Cast to ReaderActivity wherever it is used, so in practice it must be one.
   */
  public ReaderHost host;

  public interface ReaderHost {}

  /**
   * Numeric, masked input; OK passes the field to PinConfirmListener, which reads its text when
   * pressed, while Cancel only dismisses.
   */
  public static class PinDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

      final FragmentActivity activity = getActivity();

      final EditText text = new EditText(activity);
      text.setInputType(InputType.TYPE_CLASS_NUMBER);
      text.setTransformationMethod(PasswordTransformationMethod.getInstance());

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);

      builder.setTitle("PIN");
      builder.setView(text);

      DialogInterface.OnClickListener clickListener = new PinConfirmListener(this, text);

      builder.setPositiveButton(uk.nimbl.hackneyvs.R.string.dialog_ok, clickListener);

      builder.setNegativeButton(uk.nimbl.hackneyvs.R.string.dialog_cancel, null);

      return builder.create();
    }
  }

  /**
   * sidebarHeaderToolbar must be non-null even when appBar is given, because its navigation
   * listener is always set below.
   */
  public ToolbarController(
      BaseActivity activity,
      final Toolbar appBar,
      Toolbar sidebarHeaderToolbar,
      DevelMenuHandler develMenuHandler,
      ReaderHost host) {
    this.activity = activity;
    this.develMenuHandler = develMenuHandler;
    this.host = host;

    // The menu is inflated and listened to only on the sidebar header toolbar, and only when
    // there is no app bar; an app bar gets no menu from here.
    if (appBar == null) {
      sidebarHeaderToolbar.inflateMenu(R.menu.reader_menu);

      removeDevelMenuItem(sidebarHeaderToolbar.getMenu());

      sidebarHeaderToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          onMenuItemSelected(item);
          // Returns false after handling, so the toolbar treats the click as not consumed.
          return false;
        }
      });
      toolbar = sidebarHeaderToolbar;
    } else {
      toolbar = appBar;
    }

    // Returning true consumes the long press, so no click follows it.
    toolbar.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        new PinDialogFragment()
            .show(ToolbarController.this.activity.getSupportFragmentManager(), "pindialog");
        return true;
      }
    });

    // Set on the sidebar header even when the app bar is active; finishing relies on host being a
    // ReaderActivity.
    sidebarHeaderToolbar.setNavigationOnClickListener(new View.OnClickListener() {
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
   * Shows the developer items as a popup anchored on the active toolbar; its items go to the
   * DevelMenuHandler.
   */
  public void showDevelMenu() {
    PopupMenu popup = new PopupMenu(activity, toolbar);
    popup.getMenuInflater().inflate(R.menu.reader_devel_menu, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Each selected item's id and this controller go to the handler, which decides the action.
        develMenuHandler.onDevelMenuItemSelected(item.getItemId(), ToolbarController.this);
        return true;
      }
    });
    popup.show();
  }

  /**
   * Any id other than the three handled here is ignored.
   */
  public void onMenuItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.reader_menu_devel:
        showDevelMenu();
        return;

      case R.id.reader_menu_add_note: {
        ReaderActivity readerActivity = (ReaderActivity) ToolbarController.this.host;

        ReaderDrawerHelper drawerHelper = readerActivity.drawerController;

        // The drawer opens first unless it is disabled or already open.
        if (!drawerHelper.drawerDisabled && !drawerHelper.drawer.isOpen()) {
          drawerHelper.drawer.open();
        }


        PublicationManifest publication = readerActivity.publication;
        Chapter.Page page = readerActivity.currentPage;

        // Save note to db.
        ContentValues values = new ContentValues();
        values.put("publication_code", publication.publicationCode);
        values.put("page_id", page.id);
        // The row starts with empty text, needs_sync 0 and no server id or update time, so it
        // exists before any text is typed.
        values.put("note", "");
        values.put("needs_sync", 0);
        values.putNull("server_id");
        values.putNull("updated");

        // The new row id ties the editor to this note.
        long noteId = NoteStore.insertNote(values);

        // Open the editor and start editing the blank note.
        NoteEditorView.NoteEditorArgs args = new NoteEditorView.NoteEditorArgs(noteId, "");
        readerActivity.sidebarView.showNoteEditor(args);
        return;
      }

      case R.id.reader_menu_add_pagemark: {
        ReaderActivity readerActivity = (ReaderActivity) ToolbarController.this.host;
        Chapter.Page page = readerActivity.currentPage;

        PagemarkDialog dlg = new PagemarkDialog();

        Bundle args = new Bundle();
        args.putString("page_id", page.id);
        // The dialog receives only the current page's id under "page_id" and is shown with the tag
        // "pagemark".
        dlg.setArguments(args);

        dlg.show(readerActivity.getSupportFragmentManager(), "pagemark");
        return;
      }
    }
  }
}
