/*
 * Deletes, on the worker thread, the files of the ModelFile list passed as the "selected" extra,
 * counts successes, and shows that count in a toast once the service is destroyed.
 */
package com.example.modernrecorder;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.pelravo.modernrecorderfree.R;

import java.io.File;
import java.util.ArrayList;

public class IntentServiceDelete extends IntentService {
	
	private int removed;
	
	public IntentServiceDelete() {
		super("ServiceDelete");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ArrayList<ModelFile> selected = intent.getParcelableArrayListExtra("selected");
		for(ModelFile model : selected){
			File file = model.getFile();
			// delete returns false on failure, so only files actually removed are counted.
			if(file.delete()){
				removed++;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Toast.makeText(this, getString(R.string.dialog_delete_toast_complete)+" "+removed, Toast.LENGTH_SHORT).show();
	}

}
