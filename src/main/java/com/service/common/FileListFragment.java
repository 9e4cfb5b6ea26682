/*
 * Shows the contents of one folder as a list or a grid, which the user can switch between, and
 * reports clicks to the hosting activity through Callbacks. A folder can come from the local file
 * system, a document tree from the Storage Access Framework, or a MyDrive source. InitializeList
 * or FillList sets Root and ParentPath, then fillData reloads the shared ITEMS list in one of
 * three ways. Results are sorted by mComparatorFileItem and shown by two ArrayAdapters built over
 * that same list. onCreate must run before the setters that touch the adapters, and onCreateView
 * must run before useViewList or the selection methods.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.IOFiles.IOFiles;
import com.service.common.adapters.ImageLoader;
import com.service.common.drive.MyDrive;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileListFragment extends Fragment {
    /**
     * Joins the ids of a FileItem and its ancestors when SaveSettings stores them;
     * getFileItem(path, sIds) splits on the same character.
     */
    private static final String IdsSep = "•";
    /**
     * Suffix added to a preferences key to form the key under which SaveSettings stores the id
     * chain.
     */
    public static final String Key_Ids = "_Ids";
    /**
     * fillData waits this long before clearing or loading, so a reload runs on a later pass of the
     * main looper.
     */
    private static final int delayMillis = 200;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Placeholder used before onAttach and after onDetach, so a click while the fragment is
     * detached reaches no activity.
     */
    public static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(FileListFragment tag, FileItem root, FileItem item) {
        }
    };
    /**
     * Top folder of the current browse; fillData adds no ".." entry while ParentPath is this
     * folder.
     */
    FileItem Root;
    /**
     * Folder whose contents are listed; null after ClearList, which is what isEmpty reports.
     */
    FileItem ParentPath;
    protected boolean useTwoPanes;
    protected boolean isFirstList = true;
    protected ListView listView;
    protected GridView gridView;
    private List<FileItem> ITEMS;
    private FileItemAdapterList mAdapterList;
    private FileItemAdapterGrid mAdapterGrid;
    private mComparatorFileItem mComparator;
    private TextView txtBottom;
    private TextView txtEmpty = null;
    private Handler handler;
    private Context context;
    private String pageToken;
    private boolean isFillingMore = false;
    /**
     * Shared by the list and the grid, so positions index ITEMS directly in both views.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            try {
                mLastPosition = position;
                FileItem item = ITEMS.get(position);
                // A ".." entry has ParentPath as its parent, so item.getParent().getParent() is
                // the folder above ParentPath, and the root passed along moves up one level too.
                if (item.isMoveUp)
                    mCallbacks.onItemSelected(FileListFragment.this, ParentPath.getParent(), item.getParent().getParent());
                else
                    mCallbacks.onItemSelected(FileListFragment.this, ParentPath, item);
            } catch (Exception e) {
                Message.ShowError(e, getActivity());
            }
        }
    };
    /**
     * Position kept across configuration changes by onSaveInstanceState and onViewCreated.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    int mLastPosition = ListView.INVALID_POSITION;
    /**
     * Entry to highlight once the next load finishes; set by setListSelection and cleared by
     * notifyDataSetChanged after use.
     */
    private FileItem fileSelected = null;
    /**
     * Lower-case suffixes built by SetFilterTypeFile; a null value means isDocumentFilter accepts
     * every name.
     */
    private String[] FiltersExtension;
    private boolean usingDocuments;
    private DocumentFile tree;
    /**
     * Passed to File.listFiles; while it is null, every entry of the folder is listed.
     */
    private FilenameFilter Filter;
    private Callbacks mCallbacks = sDummyCallbacks;
    private boolean isViewList = true;
    private MyDrive mDrive = null;
    private boolean txtEmptyVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        initializeAdapter();
        handler = new Handler();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.com_file_fragment, container, false);
        listView = view.findViewById(android.R.id.list);
        listView.setFastScrollEnabled(true);
        listView.setAdapter(mAdapterList);
        listView.setOnItemClickListener(onItemClickListener);
        // The footer holds the record count, and it is not selectable. It belongs only to
        // listView, so the list's getCount is one higher than ITEMS.size().
        View baserow = inflater.inflate(R.layout.com_row_bottom, null);
        txtBottom = baserow.findViewById(R.id.txtBottom);
        listView.addFooterView(baserow, null, false);
        gridView = view.findViewById(R.id.gridView);
        gridView.setAdapter(mAdapterGrid);
        gridView.setFastScrollEnabled(true);
        gridView.setOnItemClickListener(onItemClickListener);
        gridView.setVisibility(View.VISIBLE);
        txtEmpty = view.findViewById(android.R.id.empty);
        // Until the first load completes, the empty view shows the loading text, or nothing if
        // setTxtEmptyVisible(false) was called first.
        txtEmpty.setText(txtEmptyVisible ? context.getString(R.string.com_loading) : "");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // In two-pane mode only the first list gets side padding from the dimension resource;
        // later lists get zero.
        super.onActivityCreated(savedInstanceState);
        if (useTwoPanes) {
            int margem = isFirstList ? (int) getResources().getDimension(R.dimen.com_list_margins_twoPanes) : 0;
            View v = getView();
            if (v != null)
                v.setPadding(margem, 0, margem, 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public boolean isViewList() {
        return isViewList;
    }

    /**
     * Only the visible view owns txtEmpty as its empty view, so the loading or empty text is not
     * shown twice. Both views keep their adapters, so switching needs no reload.
     */
    public void useViewList(boolean isList) {
        isViewList = isList;
        if (isViewList) {
            listView.setEmptyView(txtEmpty);
            gridView.setEmptyView(null);
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
        } else {
            listView.setEmptyView(null);
            gridView.setEmptyView(txtEmpty);
            listView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        listView.setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        gridView.setChoiceMode(activateOnItemClick ? GridView.CHOICE_MODE_SINGLE : GridView.CHOICE_MODE_NONE);
    }

    /**
     * Walks up from item to the ancestor that is a direct child of parent; for parent /a and item
     * /a/b/c this yields /a/b. The result is false when item equals parent or when no ancestor
     * lies directly under parent, and the found entry is highlighted by the next
     * notifyDataSetChanged.
     */
    public boolean setListSelection(FileItem parent, FileItem item) {
        fileSelected = null;
        if (!parent.equals(item)) {
            fileSelected = item;
            while (fileSelected != null && !parent.equals(fileSelected.getParent())) {
                fileSelected = fileSelected.getParent();
            }
        }
        return fileSelected != null;
    }

    /**
     * Counts are checked per view because the list also counts its footer, and either view may
     * hold fewer rows than the stored position.
     */
    public void setActivatedPosition(int position) {
        mActivatedPosition = position;
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            if (mActivatedPosition < listView.getCount())
                listView.setItemChecked(mActivatedPosition, true);
            if (mActivatedPosition < gridView.getCount())
                gridView.setItemChecked(mActivatedPosition, true);
        }
    }

    public void setSelection(int position) {
        gridView.setSelection(position);
        listView.setSelection(position);
    }

    /**
     * Copies the image settings into both adapters and builds the extension filter from bit flags.
     * For example, 2 | 8 = 10 allows the six image suffixes plus ".pdf". With 0 neither Filter nor
     * FiltersExtension is assigned, so they keep earlier values, which are null on a fresh
     * fragment.
     */
    public void SetFilterTypeFile(int FilterTypeFile, ImageLoader imageLoader, boolean usingDrive, boolean usingDocuments, DocumentFile tree) {
        mAdapterList.imageLoader = imageLoader;
        mAdapterList.usingDrive = usingDrive;
        mAdapterGrid.imageLoader = imageLoader;
        mAdapterGrid.usingDrive = usingDrive;
        this.usingDocuments = usingDocuments;
        this.tree = tree;
        List<String> filters = new ArrayList<>();
        if (FilterTypeFile == -1) {
            filters.add(".");
        } else {
            if ((FilterTypeFile & 4) == 4)
                filters.add(".xls");
            if ((FilterTypeFile & 64) == 64)
                filters.add(".xlsx");
            if ((FilterTypeFile & 8) == 8)
                filters.add(".pdf");
            if ((FilterTypeFile & 16) == 16)
                filters.add(".kml");
            if ((FilterTypeFile & 128) == 128)
                filters.add(".xml");
            if ((FilterTypeFile & 2) == 2) {
                filters.add(".png");
                filters.add(".bmp");
                filters.add(".jpeg");
                filters.add(".jpg");
                filters.add(".gif");
                filters.add(".webp");
            }
            if ((FilterTypeFile & 32) == 32)
                filters.add(".dat");
            if ((FilterTypeFile & 256) == 256)
                filters.add(".epub");
            if ((FilterTypeFile & 512) == 512)
                filters.add(".jwpub");
        }
        if (FilterTypeFile != 0) {
            FiltersExtension = filters.toArray(new String[0]);
            // Directories always pass so the user can still navigate. Names are lower-cased first,
            // so "Photo.JPG" matches ".jpg".
            Filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File f = new File(dir, name);
                    if (f.isDirectory())
                        return true;
                    for (String ext : FiltersExtension)
                        if (name.toLowerCase().endsWith(ext))
                            return true;
                    return false;
                }
            };
        }
    }

    public void InitializeList(FileItem parentPath) {
        FillList(parentPath, parentPath);
    }

    /**
     * Chooses the source in priority order: Drive if setDrive was called, then the document tree,
     * then a local path. For Drive, the root is a directory item with id "root" and no parent.
     */
    public void InitializeList(String pathParent) {
        clearChoices();
        if (mDrive != null) {
            mDrive.connectDriveReadOnly(pathParent);
            FileItem root = new FileItem("root", "Drive", 0, 0, true, null);
            FillList(root, root);
        } else if (usingDocuments) {
            FileItem root = getFileItem(tree);
            FillList(root, root);
        } else {
            FileItem root = getFileItem(pathParent);
            FillList(root, root);
        }
    }

    /**
     * Records the browse root before loading so fillData can decide whether to add a ".." entry.
     */
    public void FillList(FileItem parentPath, FileItem root) {
        Root = root;
        FillList(parentPath);
    }

    /**
     * Starts a fresh load, so any Drive page token left from the previous folder is dropped.
     */
    public void FillList(FileItem parentPath) {
        ParentPath = parentPath;
        pageToken = null;
        isFillingMore = false;
        fillData();
    }

    /**
     * With ParentPath null, every branch of fillData only empties ITEMS, and isEmpty then returns
     * true.
     */
    public void ClearList() {
        ParentPath = null;
        pageToken = null;
        clearChoices();
        isFillingMore = false;
        fillData();
    }

    public void clearChoices() {
        if (listView != null)
            listView.clearChoices();
        if (gridView != null)
            gridView.clearChoices();
    }

    public void setTxtEmptyVisible(boolean visible) {
        txtEmptyVisible = visible;
        if (txtEmpty != null)
            txtEmpty.setText(visible ? context.getString(R.string.com_loading) : "");
    }

    public boolean isEmpty() {
        return (ParentPath == null);
    }

    /**
     * Keeps the current pageToken so the Drive branch asks for the next page and appends to ITEMS
     * instead of replacing it.
     */
    public void fillDataMore() {
        isFillingMore = true;
        fillData();
    }

    /**
     * Every branch fills ITEMS and ends in notifyDataSetChanged. The Drive branch loads
     * asynchronously with paging, the document branch queries the content resolver, and the file
     * branch calls listFiles. The last two run on the handler after delayMillis.
     */
    private void fillData() {
        try {
            if (mDrive != null) {
                // The clear is delayed so the old rows stay up during a fast response; onSuccess
                // cancels it with removeCallbacksAndMessages. A "more" request skips it so the
                // rows already loaded survive.
                if (!isFillingMore)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ITEMS.clear();
                            SetRecordsCount();
                            mAdapterList.notifyDataSetChanged();
                            mAdapterGrid.notifyDataSetChanged();
                        }
                    }, delayMillis);
                Context ctx = getContext();
                // Without a folder or a network connection, no request is sent and only the
                // delayed clear, if posted, runs.
                if (ParentPath != null && Misc.IsNetworkConnected(ctx, true)) {
                    mDrive.getTaskDriveFiles(ParentPath, ParentPath.id, pageToken, true)
                            .addOnSuccessListener(new OnSuccessListener<MyDrive.Result>() {
                        @Override
                        public void onSuccess(MyDrive.Result result) {
                            // When appending, the last entry is dropped before the next page is
                            // added, and the comparator always keeps an isMore entry at the end.
                            if (isFillingMore)
                                ITEMS.remove(ITEMS.size() - 1);
                            else {
                                handler.removeCallbacksAndMessages(null);
                                ITEMS.clear();
                            }
                            // Stored for the next fillDataMore call; FillList resets it to null.
                            pageToken = result.pageToken;
                            ITEMS.addAll(result.listItens);
                            notifyDataSetChanged();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception ex) {
                            mDrive.handleException(ex, 1020);
                            // After an error with no rows, a lone ".." entry is added so the user
                            // can still go back up.
                            if (ITEMS.isEmpty()) {
                                ITEMS.add(new FileItem(ParentPath));
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            } else if (usingDocuments) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ITEMS.clear();
                            if (ParentPath != null) {
                                // Folders are compared by URI here because document items are
                                // identified by their tree URI and document id, not by a real
                                // path.
                                if (!ParentPath.uri.equals(Root.uri)) {
                                    ITEMS.add(new FileItem(ParentPath));
                                }
                                Calendar.getInstance().getTimeInMillis();
                                Cursor cursor = null;
                                try {
                                    String[] columns = new String[]{
                                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                                            DocumentsContract.Document.COLUMN_SIZE,
                                            DocumentsContract.Document.COLUMN_MIME_TYPE};
                                    // Lists the children of ParentPath within the granted tree;
                                    // each child's URI is rebuilt from the same tree URI and its
                                    // document id.
                                    Uri searchUri = DocumentsContract.buildChildDocumentsUriUsingTree(ParentPath.uri, ParentPath.id);
                                    cursor = context.getContentResolver().query(searchUri, columns, null, null, null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        int indexDocId = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                                        int indexName = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                                        int indexDate = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                                        int indexSize = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
                                        int indexType = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                                        do {
                                            String filename = cursor.getString(indexName);
                                            // Rows with no display name are skipped. Folders pass
                                            // whatever the filter says, and files go through
                                            // isDocumentFilter.
                                            if (filename != null) {
                                                boolean isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(indexType));
                                                if (isDirectory || isDocumentFilter(filename)) {
                                                    String idDoc = cursor.getString(indexDocId);
                                                    ITEMS.add(new FileItem(idDoc, filename, cursor.getLong(indexDate), cursor.getLong(indexSize), isDirectory, ParentPath, DocumentsContract.buildDocumentUriUsingTree(ParentPath.uri, idDoc)));
                                                }
                                            }
                                        } while (cursor.moveToNext());
                                    }
                                } catch (Exception e) {
                                    Message.ShowError(e, context);
                                } finally {
                                    // The cursor is closed in finally, so a failure while reading
                                    // rows does not leave it open.
                                    IOFiles.closeQuietly(cursor);
                                }
                                Calendar.getInstance().getTimeInMillis();
                            }
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            Message.ShowError(e, getActivity());
                        }
                    }
                }, delayMillis);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ITEMS.clear();
                            if (ParentPath != null) {
                                // Canonical paths are compared so the ".." entry is left out at
                                // the root even when the two items spell the path differently.
                                if (!ParentPath.getCanonicalPath().equals(Root.getCanonicalPath())) {
                                    ITEMS.add(new FileItem(ParentPath));
                                }
                                // listFiles returns null when the folder cannot be read, and the
                                // null check then leaves only the ".." entry, if any.
                                File[] files = ParentPath.file.listFiles(Filter);
                                if (files != null) {
                                    for (File file : files) {
                                        ITEMS.add(new FileItem(file, ParentPath));
                                    }
                                }
                            }
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            Message.ShowError(e, getActivity());
                        }
                    }
                }, delayMillis);
            }
        } catch (Exception e) {
            Message.ShowError(e, getActivity());
        }
    }

    /**
     * Sorts and refreshes both views after any change to ITEMS, then turns a pending fileSelected
     * into an activated and scrolled-to position. If it is not found, pos ends equal to
     * ITEMS.size().
     */
    private void notifyDataSetChanged() {
        mAdapterList.sort(mComparator);
        mAdapterGrid.sort(mComparator);
        mAdapterList.notifyDataSetChanged();
        mAdapterGrid.notifyDataSetChanged();
        SetRecordsCount();
        if (fileSelected != null) {
            int pos = 0;
            for (FileItem item : ITEMS) {
                if (item.equals(fileSelected))
                    break;
                pos++;
            }
            setActivatedPosition(pos);
            setSelection(pos);
            fileSelected = null;
        }
    }

    /**
     * Atualiza a quantidade de registros no list
     */
    private void SetRecordsCount() {
        if (txtBottom != null) {
            int contador = 0, visibilidade;
            if (ITEMS != null) {
                contador = ITEMS.size();
                if (ITEMS.isEmpty() == false) {
                    if (ITEMS.get(0).isMoveUp)
                        contador--;
                    if (ITEMS.get(ITEMS.size() - 1).isMore)
                        contador--;
                }
                visibilidade = contador > 3 ? View.VISIBLE : View.INVISIBLE;
            } else {
                visibilidade = View.INVISIBLE;
            }
            if (visibilidade == View.VISIBLE) {
                txtBottom.setText(context.getResources().getString(R.string.com_recordsCount, contador));
            }
            txtBottom.setVisibility(visibilidade);
        }
    }

    public void setDrive(MyDrive drive) {
        mDrive = drive;
    }

    /**
     * Same suffix test as Filter, used for document-tree names where no File exists. A null
     * FiltersExtension accepts every name.
     */
    private boolean isDocumentFilter(String filename) {
        if (FiltersExtension == null)
            return true;
        for (String ext : FiltersExtension)
            if (filename.toLowerCase().endsWith(ext))
                return true;
        return false;
    }

    // region Ordenação

    public boolean Sort(FileListActivity.Ordenacao ordenacao) {
        if (mComparator.mOrdenacao == ordenacao)
            return Sort(ordenacao, !mComparator.sortASC);
        else
            return Sort(ordenacao, true);
    }

    private boolean Sort(FileListActivity.Ordenacao ordenacao, boolean sortASC) {
        mComparator.mOrdenacao = ordenacao;
        mComparator.sortASC = sortASC;
        mAdapterList.sort(mComparator);
        mAdapterGrid.sort(mComparator);
        return sortASC;
    }

    /**
     * Only changes the comparator; the new order shows at the next notifyDataSetChanged, for
     * example after a load.
     */
    public void setSort(FileListActivity.Ordenacao ordenacao, boolean sortASC) {
        mComparator.mOrdenacao = ordenacao;
        mComparator.sortASC = sortASC;
    }

    // endregion

    private void initializeAdapter() {
        // Both adapters are built over this one list, so fillData changes only ITEMS and then
        // notifies them. The default order is by name, ascending.
        ITEMS = new ArrayList<>();
        mAdapterList = new FileItemAdapterList(getActivity(), R.layout.com_file_row, ITEMS);
        mAdapterGrid = new FileItemAdapterGrid(getActivity(), R.layout.com_file_cell, ITEMS);
        mComparator = new mComparatorFileItem(FileListActivity.Ordenacao.NOME, true);
    }

    public static FileItem getFileItem(String path) {
        return getFileItem(new File(path));
    }

    /**
     * Recurses up getParentFile, so each folder of the path becomes a FileItem and the chain ends
     * at the top with a null parent.
     */
    private static FileItem getFileItem(File f) {
        if (f == null)
            return null;
        return new FileItem(f, getFileItem(f.getParentFile()));
    }

    public static FileItem getFileItem(DocumentFile f) {
        if (f == null)
            return null;
        return new FileItem(f, getFileItem(f.getParentFile()));
    }

    /**
     * Rebuilds the chain written by SaveSettings: the ids run from child to ancestor and pair with
     * the path's folders upward. For path "/a/b" and ids "B•A" this gives item B named "b" whose
     * parent is A named "a", then null once the ids run out.
     */
    public static FileItem getFileItem(String path, String sIds) {
        return getFileItem(new File(path), sIds.split(IdsSep), 0);
    }

    private static FileItem getFileItem(File f, String[] ids, int index) {
        if (f == null || index >= ids.length) {
            return null;
        }
        // Rebuilt items are all directories with zero date and size; only id, name and parent are
        // restored.
        return new FileItem(ids[index], f.getName(), 0, 0, true, getFileItem(f.getParentFile(), ids, index + 1));
    }

    /**
     * Sets the icon for a file row by its lower-case extension and returns true only when the icon
     * was handed to imageLoader.DisplayImage for a thumbnail. For Drive or without a loader,
     * images get the generic image icon instead. The adapters use a false result to call
     * addImageView with a null source for the same view.
     */
    private static boolean setImageFile(FileItemHolder h, FileItem item, ImageLoader imageLoader, boolean usingDrive) {
        if (item.ext.equals("xls") || item.ext.equals("xlsx")) {
            h.imgIcon.setImageResource(R.drawable.com_ic_file_excel_grey_36dp);
        } else if (item.ext.equals("pdf")) {
            h.imgIcon.setImageResource(R.drawable.com_ic_file_pdf_grey_36dp);
        } else if (item.ext.equals("kml")) {
            h.imgIcon.setImageResource(R.drawable.com_ic_file_code_grey_36dp);
        } else if (item.ext.equals("png") || item.ext.equals("bmp") || item.ext.equals("jpeg") || item.ext.equals("jpg") || item.ext.equals("gif") || item.ext.equals("webp")) {
            if (usingDrive || imageLoader == null) {
                h.imgIcon.setImageResource(R.drawable.com_ic_file_image_grey_36dp);
                return false;
            }
            imageLoader.DisplayImage(item.getFileURL(), h.imgIcon, R.drawable.com_ic_file_image_grey_36dp);
            return true;
        } else if (item.ext.equals("dat")) {
            h.imgIcon.setImageResource(R.drawable.com_ic_file_delimited);
        } else {
            h.imgIcon.setImageResource(R.drawable.com_ic_file_grey_36dp);
        }
        return false;
    }

    public interface Callbacks {
        void onItemSelected(FileListFragment tag, FileItem root, FileItem item);
    }

    /**
     * One row: a real file or folder, a ".." entry (isMoveUp) or a "..." entry (isMore). The
     * parent link forms a chain up to the root and is used both for navigation and to build the
     * file path.
     */
    public static class FileItem {
        private final FileItem parent;
        public String id;
        public String name;
        public long lastModified;
        public long length;
        public boolean isDirectory;
        public boolean isMore;
        public boolean isMoveUp;
        public String ext;
        protected File file;
        protected Uri uri;

        /**
         * Builds the ".." entry; its parent is the folder being listed, which onItemClick uses to
         * go one level higher.
         */
        public FileItem(FileItem parent) {
            this("..", 0, 0, false, true, parent);
        }

        /**
         * Builds the "..." entry; the comparator places it last and SetRecordsCount leaves it out
         * of the count.
         */
        public FileItem(FileItem parent, boolean txtMais) {
            this("...", 0, 0, false, false, parent); // no caso de ser mais
            isMore = txtMais;
        }

        public FileItem(File file, FileItem parent) {
            this(file.getName(), file.lastModified(), file.length(), file.isDirectory(), false, parent);
            this.file = file;
        }

        /**
         * Document items get a URI and a document id, and fillData uses these to query children.
         */
        public FileItem(DocumentFile file, FileItem parent) {
            this(file.getName(), file.lastModified(), file.length(), file.isDirectory(), false, parent);
            uri = file.getUri();
            id = DocumentsContract.getDocumentId(uri);
        }

        public FileItem(String id, String name, long lastModified, long length, boolean isDirectory, FileItem parent, Uri uri) {
            this(id, name, lastModified, length, isDirectory, parent);
            this.uri = uri;
        }

        public FileItem(String id, String name, long lastModified, long length, boolean isDirectory, FileItem parent) {
            this(name, lastModified, length, isDirectory, false, parent);
            this.id = id;
        }

        /**
         * File is always derived from the parent's file plus name, even for Drive and document
         * items, so getAbsolutePath and equals work on a name path in every mode. Folders and ".."
         * get an empty ext so setImageFile never matches them.
         */
        private FileItem(String name, long lastModified, long length, boolean isDirectory, boolean isMoveUp, FileItem parent) {
            this.name = name;
            if (isDirectory || isMoveUp)
                ext = "";
            else
                ext = IOFiles.getExtension(name).toLowerCase();
            this.lastModified = lastModified;
            this.length = length;
            this.isDirectory = isDirectory;
            this.isMoveUp = isMoveUp;
            isMore = false;
            if (parent == null) {
                file = new File(name);
                this.parent = null;
            } else {
                file = new File(parent.file, name);
                this.parent = parent;
            }
        }

        public FileItem getParent() {
            return parent;
        }

        /**
         * Prefers the content URI when one is set, so image loading works for document-tree items
         * that have no readable path.
         */
        public String getFileURL() {
            return uri != null ? uri.toString() : file.toString();
        }

        public String getUri() {
            return uri == null ? null : uri.toString();
        }

        public String getCanonicalPath() throws IOException {
            return file.getCanonicalPath();
        }

        public String getAbsolutePath() {
            return file.getAbsolutePath();
        }

        /**
         * Always stores the absolute path under key. If this item has a non-empty id, it also
         * stores the ids of it and every ancestor, child first and joined by IdsSep, under key
         * plus Key_Ids.
         */
        public void SaveSettings(String key, SharedPreferences.Editor edit) {
            edit.putString(key, getAbsolutePath());
            if (!sStrings.isEmpty(id)) {
                StringBuilder Ids = new StringBuilder();
                Ids.append(id);
                FileItem item = getParent();
                while (item != null) {
                    Ids.append(IdsSep);
                    Ids.append(item.id);
                    item = item.getParent();
                }
                edit.putString(key.concat(Key_Ids), Ids.toString());
            }
        }

        /**
         * Two items are equal when their absolute paths match. This overloads rather than
         * overrides Object.equals, so it applies only where both sides have the static type
         * FileItem, as in notifyDataSetChanged and setListSelection.
         */
        public boolean equals(FileItem item) {
            return item != null && sStrings.equals(getAbsolutePath(), item.getAbsolutePath());
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class mComparatorFileItem implements Comparator<FileItem> {
        protected FileListActivity.Ordenacao mOrdenacao;
        protected boolean sortASC;

        public mComparatorFileItem(FileListActivity.Ordenacao ordenacao, boolean sortASC) {
            mOrdenacao = ordenacao;
            this.sortASC = sortASC;
        }

        /**
         * A "more" entry sorts after everything and a ".." entry before everything. Other pairs
         * are compared by the chosen key, with compareName as the tie-breaker for size and date.
         * Each helper acts only while cResult is still 0.
         */
        @Override
        public int compare(FileItem o1, FileItem o2) {
            if (o2.isMore)
                return -1;
            else if (o1.isMore)
                return 1;
            int cResult = compareBoolean(o2.isMoveUp, o1.isMoveUp);
            switch (mOrdenacao) {
                case NOME:
                    cResult = compareName(o1, o2, cResult);
                    break;
                case TAMANHO:
                    cResult = compareName(o1, o2, compareSize(o1, o2, cResult));
                    break;
                case DATA:
                    cResult = compareName(o1, o2, compareDate(o1, o2, cResult));
                    break;
                default:
                    break;
            }
            return cResult;
        }

        private int compareName(FileItem o1, FileItem o2, int cResult) {
            if (cResult == 0) {
                // Folders come first before names are compared. In descending order this result is
                // negated too, so files come before folders.
                cResult = compareBoolean(o2.isDirectory, o1.isDirectory); // pastas na frente
                if (cResult == 0)
                    cResult = o1.name.compareToIgnoreCase(o2.name);
                if (sortASC == false)
                    cResult = -cResult;
            }
            return cResult;
        }

        private int compareSize(FileItem o1, FileItem o2, int cResult) {
            if (cResult == 0) {
                // Ascending by size: lengths 10 and 20 give -1, so the smaller file comes first;
                // descending negates this to 1.
                cResult = Long.compare(o1.length, o2.length);
                if (sortASC == false)
                    cResult = -cResult;
            }
            return cResult;
        }

        private int compareDate(FileItem o1, FileItem o2, int cResult) {
            if (cResult == 0) {
                cResult = Long.compare(o1.lastModified, o2.lastModified);
                if (sortASC == false)
                    cResult = -cResult;
            }
            return cResult;
        }

        /**
         * Returns -1 for (false, true), 1 for (true, false) and 0 otherwise. Callers pass their
         * arguments reversed so that the item with the flag set comes first.
         */
        private int compareBoolean(boolean bool1, boolean bool2) {
            return !bool1 && bool2 ? -1 : bool1 && !bool2 ? 1 : 0;
        }
    }

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById. The grid leaves the
     * name-directory, date and length fields null.
     */
    private static class FileItemHolder {
        ImageView imgIcon;
        TextView txtNameFile;
        TextView txtNameDir;
        TextView txtLastModified;
        TextView txtLength;
    }

    private static class FileItemAdapterGrid extends ArrayAdapter<FileItem> {
        private final Context context;
        private final int layoutResourceId;
        protected ImageLoader imageLoader;
        protected boolean usingDrive;

        public FileItemAdapterGrid(Context context, int layoutResourceId, List<FileItem> objects) {
            super(context, layoutResourceId, objects);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileItemHolder h;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
                h = new FileItemHolder();
                h.imgIcon = convertView.findViewById(R.id.imageView);
                h.txtNameFile = convertView.findViewById(R.id.txtNameFile);
                convertView.setTag(h);
            } else {
                h = (FileItemHolder) convertView.getTag();
            }
            boolean loadedImage = false;
            FileItem item = getItem(position);
            if (item != null) {
                if (item.isMoveUp) {
                    // The ".." entry shows the localized "previous" text in parentheses rather
                    // than its name.
                    h.txtNameFile.setText("(".concat(context.getString(R.string.com_menu_previous)).concat(")"));
                    h.imgIcon.setImageResource(R.drawable.com_ic_upload_36dp);
                } else if (item.isMore) {
                    h.txtNameFile.setText(context.getString(R.string.com_more));
                    h.imgIcon.setImageResource(R.drawable.com_ic_expand_more_36dp);
                } else if (item.isDirectory) {
                    h.txtNameFile.setText(item.name);
                    h.imgIcon.setImageResource(R.drawable.com_ic_folder_grey_36dp);
                } else {
                    // Grid cells show files without the extension; the icon already indicates the
                    // type.
                    h.txtNameFile.setText(IOFiles.getFileNameWithoutExtension(item.name));
                    loadedImage = setImageFile(h, item, imageLoader, usingDrive);
                }
                if (!usingDrive && imageLoader != null && !loadedImage)
                    imageLoader.addImageView(null, h.imgIcon);
            }
            return convertView;
        }
    }

    private static class FileItemAdapterList extends ArrayAdapter<FileItem> {
        private final Context context;
        private final int layoutResourceId;
        private final DateFormat dateFormat;
        private final DateFormat timeFormat;
        protected ImageLoader imageLoader;
        protected boolean usingDrive;

        /**
         * Date and time formats are built once per adapter from the context's locale settings,
         * rather than once per row.
         */
        public FileItemAdapterList(Context context, int layoutResourceId, List<FileItem> objects) {
            super(context, layoutResourceId, objects);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            dateFormat = DateTime.getSimpleDateFormat(context);
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileItemHolder h;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
                h = new FileItemHolder();
                h.imgIcon = convertView.findViewById(R.id.imageView);
                h.txtNameFile = convertView.findViewById(R.id.txtNameFile);
                h.txtNameDir = convertView.findViewById(android.R.id.text1);
                h.txtLastModified = convertView.findViewById(R.id.txtLastModified);
                h.txtLength = convertView.findViewById(R.id.txtLength);
                convertView.setTag(h);
            } else {
                h = (FileItemHolder) convertView.getTag();
            }
            boolean loadedImage = false;
            FileItem item = getItem(position);
            if (item != null) {
                if (item.isMoveUp) {
                    h.txtNameFile.setText("");
                    // The ".." and folder rows put their text in txtNameDir and blank txtNameFile,
                    // so the two layouts for folders and files never overlap.
                    h.txtNameDir.setText(item.name);
                    h.txtLastModified.setText("");
                    h.txtLastModified.setVisibility(View.GONE);
                    h.txtLength.setText("");
                    h.txtLength.setVisibility(View.GONE);
                    h.imgIcon.setImageResource(R.drawable.com_ic_upload_36dp);
                } else if (item.isMore) {
                    h.txtNameFile.setText("");
                    h.txtNameDir.setText(context.getString(R.string.com_more));
                    h.txtLastModified.setText("");
                    h.txtLastModified.setVisibility(View.GONE);
                    h.txtLength.setText("");
                    h.txtLength.setVisibility(View.GONE);
                    h.imgIcon.setImageResource(R.drawable.com_ic_expand_more_36dp);
                } else if (item.isDirectory) {
                    h.txtNameFile.setText("");
                    h.txtNameDir.setText(item.name);
                    h.txtLastModified.setText("");
                    h.txtLastModified.setVisibility(View.GONE);
                    h.txtLength.setText("");
                    h.txtLength.setVisibility(View.GONE);
                    h.imgIcon.setImageResource(R.drawable.com_ic_folder_grey_36dp);
                } else {
                    h.txtNameFile.setText(item.name);
                    h.txtNameDir.setText("");
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(item.lastModified);
                    Date d = cal.getTime();
                    // Shows the date and time of lastModified separated by a bullet, using the
                    // formats built in the constructor.
                    h.txtLastModified.setText(dateFormat.format(d).concat("  •  ").concat(timeFormat.format(d)));
                    h.txtLastModified.setVisibility(View.VISIBLE);
                    // humanReadableByteCount turns the byte length into a display string for the
                    // row.
                    h.txtLength.setText(IOFiles.humanReadableByteCount(item.length, true));
                    h.txtLength.setVisibility(View.VISIBLE);
                    loadedImage = setImageFile(h, item, imageLoader, usingDrive);
                }
                // When no thumbnail was requested, the view is passed to addImageView with null,
                // for every row type except Drive rows.
                if (!usingDrive && imageLoader != null && !loadedImage)
                    imageLoader.addImageView(null, h.imgIcon);
            }
            return convertView;
        }
    }
}
