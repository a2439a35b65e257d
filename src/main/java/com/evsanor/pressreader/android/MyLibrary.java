package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.mylibrary.LibraryFilterAdapter;
import com.evsanor.pressreader.android.mylibrary.MyLibraryAdapter;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;
import com.evsanor.pressreader.android.mylibrary.MyLibraryLayout;

/**
 * The My Library screen: a stack of library lists in a ViewFlipper, the whole library first and a
 * list per publication pushed when one is picked in the filter panel; an action mode while
 * issues are being selected for deletion.
 */
public class MyLibrary extends BaseDrawerActivity {
    public SearchView searchView;
    public ViewFlipper viewFlipper;
    /**
     * The view menu button; a subclass may hide it and drop it.
     */
    protected MenuItem extraMenuItem;
    protected MyLibraryBase libraryListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.downloaded);
        initDrawer();

        libraryListener = new MyLibraryBase(this) {
            @Override
            public void refreshItems(boolean refreshOnlineState) {
                MyLibraryLayout layout = getCurrentLayout();
                if (layout != null) {
                    layout.refreshList(refreshOnlineState, false);
                }
            }

            @Override
            public void onDataChanged() {
                refreshItems(false);
            }

            @Override
            public void onContentChanged() {
                MyLibraryLayout layout = getCurrentLayout();
                if (layout != null) {
                    layout.configureListLayout();
                }
            }

            @Override
            public void onItemSelected(LibraryFilterAdapter.FilterItem item) {
                // A publication's folder opens its own list on top of the stack.
                if (item != null && item.publication != null) {
                    showLayout(createLayout(item.title, item.publication.getYear()));
                }
            }
        };

        viewFlipper = new ViewFlipper(this, null);
        ((ViewGroup) findViewById(R.id.content_frame)).addView(viewFlipper);
        showLayout(createLayout(getString(R.string.downloaded), null));

        // The widget asks for an issue to be opened.
        String issueId = getIntent().getStringExtra("issue_id");
        if (issueId != null) {
            MyLibraryItem item = PressReaderApplication.instance.getMyLibrary().getItem(issueId);
            if (item != null) {
                libraryListener.openIssue(item, false);
            }
        }
    }

    /**
     * A list titled backButton (its breadcrumb text) that shows the issues of the publication
     * whose cid is title, or the whole library when title is null.
     */
    protected MyLibraryLayout createLayout(String backButton, String title) {
        return new MyLibraryLayout(this, null, libraryListener, backButton, title);
    }

    private void showLayout(MyLibraryLayout layout) {
        viewFlipper.addView(layout);
        viewFlipper.setDisplayedChild(viewFlipper.getChildCount() - 1);
        layout.refreshList(false, false);
        layout.setupActionBar();
    }

    final MyLibraryLayout getCurrentLayout() {
        View view = viewFlipper == null ? null : viewFlipper.getCurrentView();
        return view instanceof MyLibraryLayout ? (MyLibraryLayout) view : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.local_store, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        menu.findItem(R.id.menu_downloaded).setVisible(false);
        extraMenuItem = menu.findItem(R.id.menu_actions);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_actions && getCurrentLayout() != null) {
            getCurrentLayout().showViewMenu(findViewById(R.id.menu_actions));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the reader: the loaded list is rebuilt; a first load is still on its way.
        MyLibraryLayout layout = getCurrentLayout();
        if (layout != null && layout.getAdapter() != null) {
            libraryListener.refreshItems(false);
        }
    }

    @Override
    protected void onDestroy() {
        libraryListener.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (viewFlipper.getChildCount() > 1) {
            setEditMode(false);
            viewFlipper.removeViewAt(viewFlipper.getChildCount() - 1);
            viewFlipper.setDisplayedChild(viewFlipper.getChildCount() - 1);
            getCurrentLayout().refreshList(false, false);
            getCurrentLayout().setupActionBar();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Edit mode selects issues with taps; an action mode shows the selection with select-all and
     * delete.
     */
    public void setEditMode(boolean editMode) {
        libraryListener.refreshPending = editMode;
        if (editMode && libraryListener.actionMode == null) {
            startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    menu.add(Menu.NONE, android.R.id.selectAll, Menu.NONE, android.R.string.selectAll)
                            .setIcon(R.drawable.ic_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menu.add(Menu.NONE, R.id.my_library_edit_toolbar_delete, Menu.NONE, R.string.btn_delete)
                            .setIcon(R.drawable.i_e_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    libraryListener.bindActionMode(mode, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    MyLibraryLayout layout = getCurrentLayout();
                    MyLibraryAdapter adapter = layout != null ? layout.getAdapter() : null;
                    if (adapter == null) {
                        return false;
                    }
                    if (item.getItemId() == R.id.my_library_edit_toolbar_delete) {
                        adapter.confirmDeleteSelected();
                        return true;
                    } else if (item.getItemId() == android.R.id.selectAll) {
                        adapter.selectAll(true);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    libraryListener.bindActionMode(null, null);
                    setEditMode(false);
                }
            });
        } else if (!editMode && libraryListener.actionMode != null) {
            ActionMode mode = libraryListener.actionMode;
            libraryListener.bindActionMode(null, null);
            mode.finish();
        }
        MyLibraryLayout layout = getCurrentLayout();
        if (layout != null && layout.getAdapter() != null) {
            if (!editMode) {
                layout.getAdapter().selectAll(false);
            } else {
                layout.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
