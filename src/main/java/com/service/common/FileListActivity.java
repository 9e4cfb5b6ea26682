package com.service.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.documentfile.provider.DocumentFile;

import com.service.base.sStrings;
import com.service.common.drive.MyDrive;
import com.service.common.security.ActionBarActivitySecurity;

/**
 * Picks a file, or a folder when FilterTypeFile is -1, from a folder ("DefaultFolder"), a document
 * tree ("TreeUri") or Drive ("usingDrive"). The result carries the path (or uri) in "FileName".
 */
public class FileListActivity extends ActionBarActivitySecurity implements FileListFragment.Callbacks {

	public enum Ordenacao { NOME, TAMANHO, DATA }

	private FileListFragment fileList;
	private boolean pickFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Misc.xUpdateLanguage(this);

		final Bundle extras = getReturnExtras(getIntent());
		pickFolder = extras.getInt("FilterTypeFile", 0) == -1;
		String title = extras.getString("Title");
		if (!sStrings.isEmpty(title))
			setTitle(title);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setSubtitle(extras.getString("SubTitle"));
		}

		fileList = (FileListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fileList == null) {
			fileList = new FileListFragment();
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fileList).commit();
		}
	}

	/**
	 * The fragment's views exist from here on. The list starts again at its first folder after
	 * every recreation, because the fragment keeps no folder.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		final Bundle extras = getReturnExtras(getIntent());
		int filterTypeFile = extras.getInt("FilterTypeFile", 0);
		boolean usingDrive = extras.getBoolean("usingDrive", false);
		String treeUri = extras.getString("TreeUri");
		DocumentFile tree = sStrings.isEmpty(treeUri) ? null : DocumentFile.fromTreeUri(this, Uri.parse(treeUri));

		if (usingDrive) {
			MyDrive drive = new MyDrive(this);
			drive.SetFilterTypeFile(filterTypeFile);
			fileList.setDrive(drive);
		}
		fileList.SetFilterTypeFile(filterTypeFile, null, usingDrive, tree != null, tree);
		fileList.useViewList(true);

		// For Drive the list starts from the account; for a tree from the tree itself.
		if (usingDrive) {
			fileList.InitializeList(MyDrive.getDefaultAccount(this));
		} else {
			String folder = extras.getString("DefaultFolder");
			if (sStrings.isEmpty(folder))
				folder = Environment.getExternalStorageDirectory().getAbsolutePath();
			fileList.InitializeList(folder);
		}
	}

	@Override
	public void onItemSelected(FileListFragment tag, FileListFragment.FileItem root, FileListFragment.FileItem item) {
		if (item.isMore)
			tag.fillDataMore();
		else if (item.isDirectory)
			tag.FillList(item);
		else if (!pickFolder)
			setResultFile(item);
	}

	/** A folder is picked with the save item: it returns the folder being shown. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (pickFolder) {
			getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
			menu.findItem(R.id.com_menu_delete).setVisible(false);
			menu.findItem(R.id.com_menu_share).setVisible(false);
			menu.findItem(R.id.com_menu_send).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		int id = item.getItemId();
		if (id == R.id.com_menu_save) {
			if (fileList.ParentPath != null)
				setResultFile(fileList.ParentPath);
			return true;
		} else if (id == R.id.com_menu_cancel || id == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return false;
	}

	private void setResultFile(FileListFragment.FileItem item) {
		Intent data = new Intent();
		data.putExtra("FileName", item.getFileURL());
		if (item.getUri() != null)
			data.setData(Uri.parse(item.getUri()));
		setResult(RESULT_OK, data);
		finish();
	}
}
