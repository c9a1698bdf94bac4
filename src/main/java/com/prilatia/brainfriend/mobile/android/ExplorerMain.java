/*
 * Lists Internal Storage and SD Card and opens FileChoose or FileChooseSD for the chosen row. The
 * folder they return is passed back to AlertDialog as its "location" result, and then this
 * activity finishes.
 */
package com.prilatia.brainfriend.mobile.android;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import unnamed.StorageListAdapter;

public class ExplorerMain extends ListActivity  {
	
	public String selectedPath;
	
	/**
	 * Row labels; onListItemClick compares against these same strings, so renaming one here needs
	 * the same change there.
	 */
	public String[] storageNames = {"Internal Storage", "SD Card"};
	
    public Integer[] storageIcons = {R.drawable.phone, R.drawable.sd};
    
    public ListView listView;
    
    static final private int CHOOSE_FOLDER = 1;
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
    	if(requestCode == CHOOSE_FOLDER && resultCode == RESULT_OK){
    		// The child returns the folder as GetPath; it is renamed to location, the key
    		// AlertDialog.onActivityResult reads.
    		selectedPath = data.getStringExtra("GetPath");
    		Intent i = new Intent(this, AlertDialog.class);
    		i.putExtra("location", selectedPath);
    		setResult(RESULT_OK, i);
    		finish();
    	}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explorer_main);
		StorageListAdapter adapter = new StorageListAdapter(this,  storageNames, storageIcons);

		listView = findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		getWindow().setTitle("Alice");
		WindowManager.LayoutParams mParams = getWindow().getAttributes(); 
		mParams.height = 950; 
		mParams.width = 750; 
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		Intent intent;
		String itemName = (String) l.getItemAtPosition(position);
		
		// Matching ignores case; a click on any other row does nothing.
		if(itemName.equalsIgnoreCase("Internal Storage")){
			intent = new Intent(this, FileChoose.class); 
		} else if(itemName.equalsIgnoreCase("SD Card")){
			intent = new Intent(this, FileChooseSD.class); 
		}else{
			return;  
		}
		startActivityForResult(intent, CHOOSE_FOLDER);
	}
}
