/*
 * Sets up an activity with a toolbar, a navigation drawer and a search field inside the action
 * bar, and sends the logo tap, drawer taps and submitted searches to selectItem. onCreate builds
 * the toolbar, the drawer toggle and the drawer list. onCreateOptionsMenu later builds the search
 * EditText and a hidden menu item that holds it; the search button and _setFocusOut show and hide
 * that item. onPostCreate syncs the toggle and stores an ImageButton from the toolbar so
 * setMenuNotice can swap its icon. The drawer toggle switches the bar title between mTitle and
 * mDrawerTitle as the drawer closes and opens.
 */
package com.seltetor.freemusic;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetor.freemusic.adapter.DrawerAdapter;
import com.seltetor.freemusic.model.DrawerItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ActionBarBase extends ActionBarActivity {	
	final String TAG = ActionBarBase.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle ties the toolbar's drawer indicator to the drawer. Its overrides put back the
		// page title when the drawer closes and show the drawer title when it opens, then rebuild
		// the options menu.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open,
				R.string.drawer_close) {

			/**
			 * Called when a drawer has settled in a completely closed state.
			 */
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				ActionBarBase.this.invalidateOptionsMenu(); // creates call to
															// onPrepareOptionsMenu()
			}

			/**
			 * Called when a drawer has settled in a completely open state.
			 */
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				ActionBarBase.this.invalidateOptionsMenu(); // creates call to
															// onPrepareOptionsMenu()
			}
		};
		mDrawerToggle.setDrawerIndicatorEnabled(true);

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Both titles start as the activity title. Of the code here, only setTitle changes mTitle
		// later, so the open drawer keeps showing this first title.
		mTitle = mDrawerTitle = getTitle();
		
		mDrawerList = (ListView) findViewById(R.id.list_view);

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// The list must be filled before the adapter is built from it, and setMenuListNotice later
		// changes items in this same list.
		prepareNavigationDrawerItems();
		DrawerAdapter adapter = new DrawerAdapter(this, mDrawerItems, true);
		mDrawerList.setAdapter(adapter);

		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Toolbar gives no direct handle on its logo view, so the loop looks for the child
		// ImageView whose drawable is the same object as the logo. It makes that view clickable
		// and routes the click to selectItem(0, 0, ...), the same position and tag as the first
		// drawer entry.
		toolbar.setLogo(R.drawable.img_home_ico);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View v = toolbar.getChildAt(i);
			if (v instanceof ImageView) {
				ImageView imgv = (ImageView) v;
				if (imgv.getDrawable() == toolbar.getLogo()) {
					imgv.setClickable(true);
					imgv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectItem(0, 0, null, null);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
		
	protected DrawerLayout mDrawerLayout;
	protected ListView mDrawerList;
	protected ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mDrawerTitle;
	private CharSequence mTitle;

	protected List<DrawerItem> mDrawerItems;

	/**
	 * Set in onCreateOptionsMenu to the menu passed in there.
	 */
	protected Menu _current_menu;
				
	/**
	 * Both are created in onCreateOptionsMenu, so the search handling and _setFocusOut depend on
	 * the menu having been built first.
	 */
	private MenuItem _searchMenu;
	private TextView _searchText;
	
	/**
	 * Closes the search mode by restoring the title, hiding the soft keyboard for the search
	 * field's window and hiding the search item. It runs when the field loses focus, when Enter is
	 * pressed and when any other menu item is chosen.
	 */
	private void _setFocusOut(){
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_searchText.getWindowToken(), 0);
		_searchMenu.setVisible(false);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// The action bar home/up action should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		switch (item.getItemId()) {
		// Opens the search mode: it hides the title so the field has room, shows the search item,
		// focuses the field and asks for the keyboard.
		case R.id.search_bt:
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			_searchMenu.setVisible(true);
			_searchText.requestFocus();
			
		    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    imm.showSoftInput(_searchText, InputMethodManager.SHOW_IMPLICIT);
		    break;

		// Any other item first closes the search mode, then falls back to the default handling.
		default:
			_setFocusOut();
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		_current_menu = menu;
	
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main, menu);
	    
	    // The cache button shows the recording icon while recording. Otherwise it shows the text
	    // "Offline" or "Online" depending on isCache and no icon. The lookups go through the menu
	    // stored on MainActivity.instance.
	    if (MainActivity.isRec()){
		MainActivity.instance._current_menu.findItem(R.id.change_cache_bt).setIcon(R.drawable.img_rec_ico);
	    } else {
	    	MainActivity.instance._current_menu.findItem(R.id.change_cache_bt).setTitle((MainActivity.isCache()) ? "Offline" : "Online");
	    	MainActivity.instance._current_menu.findItem(R.id.change_cache_bt).setIcon(null);
	    }
		
		_searchText = new EditText(this);
		_searchText.setPadding(5, 0, 5, 0);
		_searchText.setTextColor(getResources().getColor(R.color.search_text));
		// CLEAR mode blanks the pixels of the field's default background, so only the text shows
		// in the bar.
		_searchText.getBackground().setColorFilter(getResources().getColor(R.color.search_text), PorterDuff.Mode.CLEAR);
		
		// Swap the cursor drawable through the hidden TextView field
		try {
		    // Reflection sets the field's cursor drawable. If it fails for any reason, the
		    // exception is swallowed and the default cursor stays.
		    Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
		    f.setAccessible(true);
		    f.set(_searchText, R.drawable.color_cursor);
		} catch (Exception ignored) {}
		
		_searchText.setInputType(InputType.TYPE_CLASS_TEXT);
		_searchText.setTypeface(null, Typeface.BOLD);
		_searchText.setTextSize(18);
		_searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus){
					_setFocusOut();
				}
			}
		});
		_searchText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int action = event.getAction();
	            // Only the key-down of Enter counts, so one press submits once. The field is
	            // hidden first, but its text is still there and is read afterwards. The query goes
	            // to selectItem with position 0 and tag 0.
	            if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
	                // キーボードでEnterを押したときの処理
	            	_setFocusOut();
	            	String search_query = _searchText.getText().toString();	
	            	selectItem(0, 0, search_query, null);
	                // イベントを横取りし、後続の処理に渡さない
	            	return true;
	            }
	            return false;
			}
		});
		
		// The item is added with id 10 and order 1 and is always shown as an action, so the
		// EditText sits in the bar. It starts hidden until the search button shows it.
		final int FILTER_ID = 10;
		_searchMenu = menu.add(0, FILTER_ID, 1, "");
		_searchMenu.setActionView(_searchText).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		_searchMenu.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The third argument is the tag passed to selectItem, and it need not match the list position.
	 * Share has tag 5 at position 4, and preference has tag 4 at position 5.
	 */
	private void prepareNavigationDrawerItems() {
		mDrawerItems = new ArrayList<DrawerItem>();
		mDrawerItems.add(new DrawerItem(R.string.icon_home, R.string.drawer_title_music, 0));		
		mDrawerItems.add(new DrawerItem(R.string.icon_history, R.string.drawer_title_station_play_history, 1));
		mDrawerItems.add(new DrawerItem(R.string.icon_recorded, R.string.drawer_title_station_recorded, 2));		
		mDrawerItems.add(new DrawerItem(R.string.icon_like, R.string.drawer_title_favorite, 3));			
		mDrawerItems.add(new DrawerItem(R.string.icon_share, R.string.drawer_title_share, 5));
		mDrawerItems.add(new DrawerItem(R.string.icon_setting, R.string.drawer_title_preference, 4));
		mDrawerItems.add(new DrawerItem(R.string.icon_privacy_policy, R.string.drawer_title_privacy_policy, 6));
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Passes both the position and the item's tag. For example, tapping position 4 calls
			// selectItem(4, 5, null, null).
			selectItem(position, mDrawerItems.get(position).getTag(), null, null);
		}
	}

	/**
	 * The body is empty, so the logo, drawer and search calls above have no effect unless a
	 * subclass overrides this.
	 */
	public void selectItem(int position, int drawerTag, String search_query, Bundle bundle) {
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}		
	
	/**
	 * Storing the title in mTitle means closing the drawer shows this title again.
	 */
	public void setTitle(CharSequence title) {
		mTitle = title;					
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Called after the state is restored so the drawer indicator matches whether the drawer is
		// open.
		mDrawerToggle.syncState();
		
		Log.d(TAG, "menu init...");
		ViewGroup tool = (ViewGroup) findViewById(R.id.toolbar);
		// Stores the toolbar's ImageButton child, and if there are several, the last one wins. It
		// also keeps that button's original drawable so setMenuNotice(false) can put it back.
		// setMenuNotice needs this to have run.
		for (int i = 0; i < tool.getChildCount(); i++) {
			View v = tool.getChildAt(i);
			if (v instanceof ImageButton) {
				_menu_img_bt = (ImageButton) v;
				_default_menu_img = _menu_img_bt.getDrawable();
			}
		}
	}
	
	private ImageButton _menu_img_bt;
	private Drawable _default_menu_img;
	
	public void setMenuNotice(boolean flag) {
		if (flag) {
			_menu_img_bt.setImageResource(R.drawable.img_menu_notice_ico);
		} else {
			_menu_img_bt.setImageDrawable(_default_menu_img);
		}
	}
	
	/**
	 * index is a position in mDrawerItems, not a tag. The adapter is notified so the list redraws
	 * with the changed notice icon.
	 */
	public void setMenuListNotice(int index, boolean flag){
		mDrawerItems.get(index).setNoticeIco(flag);
		 
        // Update listview
        BaseAdapter adp = (BaseAdapter) mDrawerList.getAdapter();
		adp.notifyDataSetChanged();			
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
}
