/*
 * Shows the recording files from a directory chosen in preferences as a sorted list, and lets the
 * user play, multi-select, share, edit or delete them. A normal click starts the player service
 * for the row. While a contextual action mode is running, a click toggles the row's selection
 * instead; a long click starts that mode. Preference changes to "SORT_BY" resort the adapter, and
 * changes to "PATH" reload it. addItem and removeItems keep the adapter and the action bar
 * subtitle count in step. Vertical drags on the list show or hide the activity's player.
 */
package com.example.modernrecorder;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravo.modernrecorderfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FragmentRecordings extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnTouchListener
{
	private ListView mListView;
	/**
	 * Y position of the last ACTION_DOWN on the list. onTouch reads it on ACTION_UP to work out
	 * the drag direction.
	 */
	private float EVENT_DOWN;
	
	private AdapterFiles mAdapterFiles;

	/**
	 * Non-null only while the contextual selection mode runs: it is set when the mode starts and
	 * reset to null in onDestroyActionMode. The click handlers branch on it.
	 */
	private ActionMode mActionMode;
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
	{
		@Override public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			mode.getMenuInflater().inflate(R.menu.menu_context, menu);
			return true;
		}
		
		@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			ArrayList<ModelFile> selected = mAdapterFiles.getSelected();
			int selectedSize = selected.size();
			
			// Ends the mode once nothing is selected, for example after onItemClick toggles the
			// last checked row off. onDestroyActionMode then clears the state.
			if (selectedSize == 0) mode.finish();
			else
			{
				int adapterSize = mAdapterFiles.getCount();
				
				MenuItem edit = menu.findItem(R.id.action_edit);
				MenuItem selectAll = menu.findItem(R.id.action_selectall);
				// Edit needs exactly one selection, and select-all is hidden once every row is
				// checked. With 2 of 5 rows checked, the title reads "2/5".
				edit.setVisible(selectedSize == 1);
				selectAll.setVisible(selectedSize != adapterSize);
				mode.setTitle(String.valueOf(selectedSize) + "/" + String.valueOf(adapterSize));
			}
			return true;
		}
		
		@Override public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			ArrayList<ModelFile> selected = mAdapterFiles.getSelected();
			
			switch (item.getItemId())
			{
				case R.id.action_edit:
					// Index 0 is safe because onPrepareActionMode shows the edit entry only when
					// exactly one item is selected.
					DialogEdit dialogEdit = DialogEdit.newInstance(FragmentRecordings.this, selected.get(0));
					dialogEdit.show(getFragmentManager(), "EDIT");
					return true;
				
				case R.id.action_selectall:
					for (ModelFile model : mAdapterFiles.getItems()) model.setSelected(true);
					mAdapterFiles.notifyDataSetChanged();
					// invalidate reruns onPrepareActionMode, which hides select-all and refreshes
					// the count title.
					mode.invalidate();
					return true;
					
				case R.id.action_share:
					ArrayList<Uri> uriArray = new ArrayList<Uri>();
					for (ModelFile model : selected) uriArray.add(Uri.fromFile(model.getFile()));
					
					Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
					intent.setType("*/*");
					
					Intent chooser = Intent.createChooser(intent, getString(R.string.dialog_share_title));
					// If no activity can take the chooser, the exception is caught and a toast is
					// shown instead.
					try
					{
						startActivity(chooser);
					}
					catch (ActivityNotFoundException e)
					{
						e.printStackTrace();
						Toast.makeText(getActivity(), getString(R.string.recordings_no_share_activity), Toast.LENGTH_SHORT).show();
					}
					return true;
					
				case R.id.action_delete:
					DialogDelete dialogDelete = DialogDelete.newInstance(FragmentRecordings.this, selected);
					dialogDelete.show(getFragmentManager(), "DELETE");
					return true;
					
				default: return false;
			}
		}
		
		@Override public void onDestroyActionMode(ActionMode mode)
		{
			// Unchecks every row however the mode ends (back key, finish from onPrepareActionMode,
			// or a dialog), so no stale selection survives into the next mode.
			for (ModelFile model : mAdapterFiles.getItems()) model.setSelected(false);
			mAdapterFiles.notifyDataSetChanged();
			mActionMode = null;
		}
	};
	
	public static FragmentRecordings newInstance()
    {
    	FragmentRecordings fragment = new FragmentRecordings();
    	// Retaining the instance keeps the adapter and mActionMode across configuration changes.
    	// onCreateView relies on this to restart the contextual mode on the new activity.
    	fragment.setRetainInstance(true);
    	return fragment;
    }
	
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registered here and unregistered in onDestroy, so sort and path changes reach this
		// fragment for as long as it exists.
		pref.registerOnSharedPreferenceChangeListener(this);
		
		File directory = Helper.getFilesDirectory(getActivity(),pref);
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		
		mAdapterFiles = new AdapterFiles(getActivity(), R.layout.fragment_recordings_row, Helper.getListFiles(directory), typeface);
		// If "SORT_BY" was never stored, comparator 1 is used. The same default appears in
		// onSharedPreferenceChanged.
		mAdapterFiles.sort(ListComparator.getComparator(pref.getInt("SORT_BY",1)));
		
		// Runs after the adapter exists, so the activity can already query getAdapter or getTitle.
		getParent().onCreateRecordings(this);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_recordings, container, false);
		Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		
		TextView tv_empty = (TextView) view.findViewById(R.id.emptyview);
		tv_empty.setTypeface(light);
		
		mListView = (ListView)view.findViewById(R.id.filelist);
		mListView.setEmptyView(tv_empty);
		mListView.setAdapter(mAdapterFiles);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnTouchListener(this);
		
		// A non-null mActionMode left over from the previous view means the mode was running, so
		// it is started again for the new activity.
		if (mActionMode != null) mActionMode = getActivity().startActionMode(mActionModeCallback);
		
		getParent().onCreateRecordingsView(this);
		return view;
	}
	
	
	//Listener for item click on RecordingsFragment
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ModelFile item = mAdapterFiles.getItem(position);
		File file = item.getFile();
		
		// A file deleted outside the app is dropped from the list. A null date means the row's
		// details are still loading, so it cannot be played or selected yet.
		if (!file.exists())
		{
			Toast.makeText(getActivity(), getString(R.string.player_does_not_exist), Toast.LENGTH_SHORT).show();
			removeItems(new ArrayList<ModelFile>(Arrays.asList(item)));
		}
		else if (item.getDate() == null) Toast.makeText(getActivity(), getString(R.string.recordings_list_load_not_complete), Toast.LENGTH_SHORT).show();
		else if (mActionMode != null)
		{
			// toggle selection while contextual mode (multi-selecting) is active
			item.setSelected(!item.isSelected());
			mAdapterFiles.notifyDataSetChanged();
			mActionMode.invalidate();
		}
		else
		{
			// play audio - contextual mode (multi-selecting) is not active
			Intent intent = new Intent(getActivity(), ServicePlayer.class);
			intent.setAction("SERVICE_PREPARE");
			// The ModelFile itself travels in the intent, and the service is told to prepare it.
			intent.putExtra("ITEM", item);
			getActivity().startService(intent);
			
		}
	}
	
	//Listener for item longclick on RecordingsFragment
	@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// When the mode is already active, false is returned and the long press is not consumed
		// here.
		if (mActionMode == null)  // if not multi-selecting
		{
			ModelFile item = mAdapterFiles.getItem(position);
			File file = item.getFile();
			if (!file.exists()) // NOT EXIST LONG_PRESS
			{
				Toast.makeText(getActivity(), getString(R.string.player_does_not_exist), Toast.LENGTH_SHORT).show();
				removeItems(new ArrayList<ModelFile>(Arrays.asList(item)));
				return true;
			}
			else if (item.getDate() == null)
			{
				Toast.makeText(getActivity(), getString(R.string.recordings_list_load_not_complete), Toast.LENGTH_SHORT).show();
				return true;
			}
			else
			{
				// start multi-selecting
				item.setSelected(true); //set checkbox of this item to true
				mAdapterFiles.notifyDataSetChanged(); //notify for changes
				
				mActionMode = getActivity().startActionMode(mActionModeCallback); 
				return true; 
			}
		}
		return false;
	}
	
	// Listener for changing preferences IN SHARED parameter
	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("SORT_BY")) // if list sorting is changed, resort
		{
			mAdapterFiles.sort(ListComparator.getComparator(sharedPreferences.getInt(key,1)));
		}
		else if (key.equals("PATH"))
		{
			// A new directory replaces the whole list. Items are reloaded, resorted with the
			// stored order, and the count subtitle is rebuilt.
			mAdapterFiles.clear();
			
			File directory = Helper.getFilesDirectory(getActivity(),sharedPreferences);
			mAdapterFiles.addAll(Helper.getListFiles(directory));
			mAdapterFiles.sort(ListComparator.getComparator(sharedPreferences.getInt("SORT_BY",1)));
			TITLE = getString(R.string.recordings_ab_subtitle) + " " + mAdapterFiles.getCount();
			// The subtitle is only pushed to the action bar when the pager's current page index is
			// 1. Otherwise TITLE is kept for getTitle.
			if (getParent().getViewPager().getCurrentItem() == 1) getParent().getActionBar().setSubtitle(TITLE);
		}
	}
	
	public void addItem(ModelFile item)
	{
		// Position 0 puts the new recording at the top without resorting, whatever comparator is
		// active.
		mAdapterFiles.insert(item, 0); // insert new item IN ADAPTER on the FIRST place
		
		TITLE = getString(R.string.recordings_ab_subtitle) + " " + mAdapterFiles.getCount(); // set up new title
		if (getParent().getViewPager().getCurrentItem() == 1) getParent().getActionBar().setSubtitle(TITLE);
	}
	
	public void removeItems(ArrayList<ModelFile> items)
	{
		// Removing an item that is not in the adapter leaves the list unchanged, so repeated
		// removals are harmless.
		for (ModelFile item: items) mAdapterFiles.remove(item);
		
		TITLE = getString(R.string.recordings_ab_subtitle) + " " + mAdapterFiles.getCount();
		if (getParent().getViewPager().getCurrentItem() == 1) getParent().getActionBar().setSubtitle(TITLE);
	}
	
	public ActivityMain getParent() { return (ActivityMain) getActivity(); }
	public AdapterFiles getAdapter() { return mAdapterFiles; }
	public ActionMode getActionMode() { return mActionMode; }
	
	
	private String TITLE;
	public String getTitle()
	{
		// TITLE stays null until an add, remove or path change, so the count is computed on
		// demand. Seven files give the subtitle text followed by " 7".
		return (TITLE != null) ? TITLE : getString(R.string.recordings_ab_subtitle) + " " + mAdapterFiles.getCount();
	}
	
	@Override public void onDestroy()
	{
		super.onDestroy();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Pairs with the registration in onCreate so the destroyed fragment stops receiving
		// preference callbacks.
		pref.unregisterOnSharedPreferenceChangeListener(this);
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            EVENT_DOWN = event.getY();
            break;
        case MotionEvent.ACTION_UP:
        	float EVENT_UP = event.getY();
    		// Screen Y grows downward. A press at 100 released at 160 gives 60, a downward drag
    		// that shows the player. Equal values, such as a plain tap, change nothing.
    		float MOVE = EVENT_UP - EVENT_DOWN;
    		
    		if(MOVE > 0) {
    			// swipe down shows the player
    			getParent().getPlayer().setVisible(true);
    		} 
    		else if (MOVE < 0) {
    			// swipe up hides the player
    			getParent().getPlayer().setVisible(false);
    		}
            break;
        }
        // Returning false leaves the event unconsumed so the ListView still scrolls and delivers
        // item clicks.
        return false;
	}
}
