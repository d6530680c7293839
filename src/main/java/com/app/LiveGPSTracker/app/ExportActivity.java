/*
 * Collects export settings for one travel, whose id comes in the launching intent: file name,
 * target folder, format, UTC mode and which days to include. The export button then hands them to
 * ExportService as intent extras. The day choice lives in selected_days, a SparseBooleanArray
 * keyed by dialog row. It travels as its toString text, both to the service and through instance
 * state. Progress comes back through the shared LiveData-style holder from
 * App_Application.getExportProgress, which showProgressDialog observes to drive a bottom sheet.
 * The folder is picked in FileActivity and returned through onActivityResult.
 */
package com.app.LiveGPSTracker.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.filemanager.FileActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class ExportActivity extends AppCompatActivity {
    private final String Tag = this.getClass().getName();
    private Toolbar toolbar;
    private TravelManager travelManager;
    private int id = 0;
    private String name = "";
    private Spinner typeSpinner;
    private Spinner utcSpinner;
    private TextView fileText;
    private TextView dirText;
    private TextView dayText;
    private LinearLayout fLayout;
    private LinearLayout dLayout;
    private LinearLayout dayLayout;
    private Button exportBtn;
    /**
     * Keys are row positions in the day dialog and get() reads a missing key as false, so only
     * rows explicitly set to true count as selected.
     */
    private SparseBooleanArray selected_days=new SparseBooleanArray();
    /**
     * Snapshot taken when the day dialog opens, so cancelling can roll back edits made live in
     * selected_days.
     */
    private SparseBooleanArray tempselected=new SparseBooleanArray();
    /**
     * Request code for FileActivity, matched again in onActivityResult to pick out the folder
     * result.
     */
    private static final int CHOOSE_FOLDER_REQUEST = 5000;


    @Override
    protected void attachBaseContext(Context newBase) {
        Logger.v(Tag,"OnAttach",false);
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.export_activity_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        typeSpinner=(Spinner) findViewById(R.id.type_spinner);
        utcSpinner=(Spinner) findViewById(R.id.utc_type_spinner);
        fileText=(TextView) findViewById(R.id.filename_text);
        dirText=(TextView) findViewById(R.id.dir_text);
        dayText=(TextView) findViewById(R.id.day_text);
        fLayout=(LinearLayout) findViewById(R.id.file_layout);
        dLayout=(LinearLayout) findViewById(R.id.dir_layout);
        dayLayout=(LinearLayout) findViewById(R.id.day_layout);
        exportBtn=(Button) findViewById(R.id.export_button);

        // A fresh screen starts with row 0 selected, which is the first row of the dialog and
        // carries the highest day number.
        selected_days.append(0,true);
        fLayout.setOnClickListener(view -> fileDlg());
        dLayout.setOnClickListener(view -> dirDlg());
        // Spinner positions, not the labels, are what reach the service as "type" and "utc_type",
        // so the order of both resource arrays matters.
        String items []=getResources().getStringArray(R.array.exprot_format);
        ArrayList<String> itemsl=new ArrayList<>();
        for(int i=0; i<items.length;i++)
            itemsl.add(items[i]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.spinner_row,itemsl);
        // The launching intent must carry an extras bundle with "id"; every day count and the
        // default path below are looked up by it.
        id=getIntent().getExtras().getInt("id");
        name=getIntent().getExtras().getString("name");
        typeSpinner.setAdapter(adapter);
        ArrayAdapter<String> adapterUTCZone = new ArrayAdapter<String>
                (getApplicationContext(),R.layout.spinner_row,
                        Arrays.asList(getResources().getStringArray(R.array.utc_zone_export_mode)));
        utcSpinner.setAdapter(adapterUTCZone);

        travelManager=App_Application.getInstance().getTravelManager();
        // Saved values replace the defaults, and the day string written by onSaveInstanceState is
        // parsed back into a SparseBooleanArray.
        if(savedInstanceState!=null){
            fileText.setText(savedInstanceState.getString("name"));
            dirText.setText(savedInstanceState.getString("dir"));
            selected_days=Commons.sparseBooleanArrayfromString(savedInstanceState.getString("selected"));
            typeSpinner.setSelection(savedInstanceState.getInt("spin"));
        } else {
            // Default file name is "travel_" plus the id, for example travel_42 for id 42.
            fileText.setText("travel_" + id);
            dirText.setText(travelManager.getTravelPath(id));
        }
        // Only keys below the travel's day count are counted, so a stray key past the last day is
        // ignored; for 3 days with keys 0 and 1 true, the label shows 2.
        int countselected=0;
        int count=travelManager.getChildCountById(id);
        for(int i=0; i<count; i++){
            if(selected_days.get(i))
                countselected+=1;
        }
        dayText.setText(getString(R.string.days_select_text)+" " + countselected);
        dayLayout.setOnClickListener(view -> selectDays());
        // The export needs at least one selected day inside the current day count, otherwise a
        // toast is shown and nothing starts.
        exportBtn.setOnClickListener(view -> {
            int anyselected=0;
            int daycount=travelManager.getChildCountById(id);
            for(int i=0; i<daycount; i++){
                if(selected_days.get(i))
                    anyselected=1;
            }
            if(anyselected==0){
                CustomTools.ShowToast(getApplicationContext(),
                        getString(R.string.noselectedday_caption));
                return;
            }

            // While ExportService is already running, the click does nothing, so a second export
            // can't be queued on top of one in progress.
            if(!ServiceManagerImpl.isServiceRunning(this,
                    "com.app.LiveGPSTracker",
                    "com.app.LiveGPSTracker.app.ExportService")){

                Intent exportIntent=new Intent(this, ExportService.class);
                exportIntent.setPackage(getPackageName());
                exportIntent.putExtra("type",typeSpinner.getSelectedItemPosition());
                exportIntent.putExtra("utc_type",utcSpinner.getSelectedItemPosition());
                // SparseBooleanArray.toString produces text such as {0=true, 2=false}, which is
                // the form the service receives.
                exportIntent.putExtra("selected",selected_days.toString());
                exportIntent.putExtra("id",id);
                exportIntent.putExtra("file",fileText.getText().toString());
                exportIntent.putExtra("dir",dirText.getText().toString());
                // From Android 8 a service launched this way must be started with
                // startForegroundService, and it then has to call startForeground itself.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                    startForegroundService(exportIntent);
                }else {
                    startService(exportIntent);
                }
                // This only wires up the dialog. It appears once progress below 100 is posted.
                // A completion left from an earlier export must not reach the new sheet.
                App_Application.getInstance().getExportProgress().setValue(null);
                showProgressDialog();
            }
        });

        // When the screen is reopened during a running export (progress below 100), the sheet is
        // wired up again so updates keep showing.
        if (App_Application.getInstance().getExportProgress().getValue()!=null &&
                App_Application.getInstance().getExportProgress().getValue().progress<100){
            showProgressDialog();
        }
    }

    /**
     * Builds a bottom sheet bound to the shared export progress. It stays hidden until the first
     * value below 100 arrives, and a value of -1 dismisses it. A value of 100 or more switches it
     * to a finished state. Stop sends a stop action to the same service instead of stopping it
     * directly.
     */
    private void showProgressDialog(){
        BottomSheetDialog exportDialog=new BottomSheetDialog(this);
        exportDialog.setContentView(getLayoutInflater().inflate(R.layout.export_track_dialog_layout,null));
        TextView descriptionTextView=exportDialog.findViewById(R.id.group_title_text);
        TextView closeBtnTextView=exportDialog.findViewById(R.id.close_bottom_button);
        TextView stopBtnTextView=exportDialog.findViewById(R.id.stop_bottom_button);
        LinearProgressIndicator progressBar=exportDialog.findViewById(R.id.progress);
        stopBtnTextView.setOnClickListener(b-> {
            Intent exportIntent = new Intent(this, ExportService.class);
            exportIntent.setAction("stop_service_action");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                startForegroundService(exportIntent);
            }else {
                startService(exportIntent);
            }
        });
        // The observer is tied to this activity's lifecycle, so updates stop reaching the sheet
        // once the activity is destroyed.
        App_Application.getInstance().getExportProgress().observe(this,exportProgress-> {
            if (exportProgress!=null){
                if (exportProgress.progress==-1){
                    if (exportDialog!=null && exportDialog.isShowing()){
                        exportDialog.dismiss();
                    }
                }else if (exportProgress.progress<100) {
                    if (exportDialog!=null && !exportDialog.isShowing()){
                        exportDialog.show();
                    }
                    descriptionTextView.setText(getString(R.string.export_track_process_hint,
                            exportProgress.fileName,
                            exportProgress.currentPoint,
                            exportProgress.pointsCount));
                    progressBar.setProgress(exportProgress.progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                    stopBtnTextView.setVisibility(View.GONE);
                    descriptionTextView.setText(getString(R.string.export_track_process_completed_hint,
                            exportProgress.fileName));
                    closeBtnTextView.setText(R.string.ready_button);
                    // Clearing the value marks the completion as shown; postValue applies it later
                    // on the main thread, which is what the close and cancel handlers then read.
                    App_Application.getInstance().getExportProgress().postValue(null);
                }
            }
        });
        // A non-null value means the last progress was not a handled completion, so the screen
        // closes and the notification stays. A null value means completion was shown, so its
        // notification is cleared. Only the export notification is removed.
        closeBtnTextView.setOnClickListener(b->{
            App_Application.getInstance().getExportProgress().removeObservers(this);
            if (App_Application.getInstance().getExportProgress().getValue()!=null){
                finish();
            }else{
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                notificationManager.cancel(ExportService.NOTIFICATION_ID);
            }
            exportDialog.dismiss();
        });
        exportDialog.setOnCancelListener(d->{
            App_Application.getInstance().getExportProgress().removeObservers(this);
            if (App_Application.getInstance().getExportProgress().getValue()!=null){
                finish();
            }else{
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                notificationManager.cancel(ExportService.NOTIFICATION_ID);
            }
            exportDialog.dismiss();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle(R.string.export_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds a panel-style dialog with a transparent background, sized from the activity's visible
     * display width. Landscape gets 70% by 50% of that width, and portrait gets a square of 90%,
     * for example 972 by 972 on a 1080-wide frame. Any other orientation keeps the default size.
     * Back cancels it, but a touch outside does not.
     */
    public static Dialog initAlert(Context ctx, Activity act,int layout)
    {
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(layout, null, false);
        Rect displayRectangle = new Rect();
        Window window = act.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        Dialog dialog = new Dialog(ctx,android.R.style.Theme_Panel);
        ColorDrawable dr=new ColorDrawable(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable(dr);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        int orientation = ctx.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialog.getWindow().setLayout((int) (displayRectangle.width() *
                    0.7f), (int) (displayRectangle.width() *
                    0.5f));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialog.getWindow().setLayout((int) (displayRectangle.width() *
                    0.9f), (int) (displayRectangle.width() *
                    0.9f));
        }

        return dialog;
    }

    /**
     * Multi-select dialog over the travel's days. Edits go straight into selected_days. The
     * apply button keeps them, and cancelling restores the snapshot.
     */
    private void selectDays(){
        Dialog dlg= initAlert(ExportActivity.this,ExportActivity.this,
                R.layout.dlg_list_with_apply_check);
        final ArrayList<String> items = new ArrayList<>();
        tempselected.clear();
        // A clone is needed because the handlers below change selected_days in place.
        tempselected=selected_days.clone();
        // Labels are built from the day count downward, so for 3 days the rows read Day 3, Day 2,
        // Day 1 and row position 0 is the last day.
        int i=travelManager.getChildCountById(id);
        while(i>0) {
            items.add(getString(R.string.day_caption)+" "+ i);
            i--;
        }
        // The adapter shares selected_days by reference, so notifyDataSetChanged is enough to
        // refresh the checkboxes.
        Adapter_Widgets_MultiSelect adapter_widgets_multiselect  = new
                Adapter_Widgets_MultiSelect (this, R.layout.checked_list_row, items,
                selected_days);
        ListView items_list = (ListView) dlg.findViewById(R.id.list_dlg);
        items_list.setChoiceMode(android.widget.ListView.CHOICE_MODE_MULTIPLE);
        items_list.setAdapter(adapter_widgets_multiselect);
        // Each click flips the stored value for that row; append on an existing key replaces its
        // value, and the adapter rereads the array on refresh.
        items_list.setOnItemClickListener((parent, view, position, itemId) -> {
            if (selected_days.get(position))
                selected_days.append(position,false);
            else
                selected_days.append(position,true);
            adapter_widgets_multiselect.notifyDataSetChanged();
        });
        Button select_button=(Button) dlg.findViewById(R.id.select);
        Button  unselect_button = (Button) dlg.findViewById(R.id.unselect);
        select_button.setOnClickListener(view -> {
            // Bulk select and deselect both write a value for every row, so after either one each
            // row has an explicit key.
            for(int row=0; row<items_list.getCount(); row++){
                selected_days.append(row,true);
            }
            adapter_widgets_multiselect.notifyDataSetChanged();
        });
        unselect_button.setOnClickListener(view -> {
            for(int row=0; row<items_list.getCount(); row++){
                selected_days.append(row,false);
            }
            adapter_widgets_multiselect.notifyDataSetChanged();
        });
        Button apply_button = (Button) dlg.findViewById(R.id.apply_btn_dlg);
        // Apply recounts the selection against the travel's day count and updates the summary
        // label before closing; the live edits become the kept state.
        apply_button.setOnClickListener(view -> {
            int countselected=0;
            int count=travelManager.getChildCountById(id);
            for(int day=0; day<count; day++){
                if(selected_days.get(day))
                    countselected++;
            }
            dayText.setText(getString(R.string.days_select_text)+" " + countselected);
            dlg.dismiss();
        });
        // Cancel swaps in a copy of the snapshot, so later edits don't alter the stored snapshot.
        dlg.setOnCancelListener(dialog -> selected_days=tempselected.clone());
        dlg.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle saveBundle) {
        // The keys written here are the ones onCreate reads back, so a rename must change both
        // places.
        super.onSaveInstanceState(saveBundle);
        saveBundle.putString("selected",selected_days.toString());
        saveBundle.putString("name",fileText.getText().toString());
        saveBundle.putString("dir",dirText.getText().toString());
        saveBundle.putInt("spin",typeSpinner.getSelectedItemPosition());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * List adapter for the day dialog that holds the same SparseBooleanArray as the activity, so
     * each getView sets the checkbox from its current value for that position. Row views are
     * reused when the list passes one in, and clicks are handled by the ListView's item listener
     * rather than the checkbox.
     */
    public class Adapter_Widgets_MultiSelect extends ArrayAdapter<String> {
        private ArrayList<String> items;
        private Context context;
        private SparseBooleanArray selected_days;


        public Adapter_Widgets_MultiSelect(Context context, int textViewResourceId, ArrayList<String> objects, SparseBooleanArray selected_days_this) {
            super(context, textViewResourceId, objects);
            items = objects;
            this.context = context;
            selected_days=selected_days_this;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.checked_list, parent, false);
            }

            TextView tt = (TextView) v.findViewById(R.id.textview_caption);

            tt.setText(items.get(position));
            final CheckBox aSwitch = (CheckBox) v.findViewById(R.id.chekbox_selected);
            if(selected_days.get(position))
                aSwitch.setChecked(true);
            else
                aSwitch.setChecked(false);
            return v;
        }

    }

    /**
     * Opens the folder picker starting at the folder shown now; the choice returns through
     * onActivityResult under CHOOSE_FOLDER_REQUEST.
     */
    public void dirDlg(){
        FileActivity.start(this, dirText.getText().toString(),CHOOSE_FOLDER_REQUEST,false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case CHOOSE_FOLDER_REQUEST:
                if (resultCode == Activity.RESULT_OK){
                    // Only an OK result replaces the folder, read from the "folder" extra; a
                    // cancelled pick keeps the current text.
                    dirText.setText(data.getExtras().getString("folder"));
                }
                break;
        }
    }

    public void fileDlg(){
        // Name dialog that cannot be dismissed by back or an outside touch, so only its set and
        // cancel buttons close it. On set, CR-LF pairs and both quote characters are removed, so
        // "my'trip" becomes mytrip.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.groupnamedlg);
        dialog.setTitle(getString(R.string.exprot_file_title));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        EditText groupname=(EditText) dialog.findViewById(R.id.group_edit_name);
        groupname.setText(fileText.getText());
        groupname.setSingleLine(true);
        Button clear=(Button) dialog.findViewById(R.id.name_clear_button);
        clear.setVisibility(View.GONE);
        Button localautoname=(Button) dialog.findViewById(R.id.name_autoname_button);
        localautoname.setVisibility(View.GONE);
        Button setname=(Button) dialog.findViewById(R.id.name_sett_button);
        setname.setOnClickListener(view -> {
                String fileName=groupname.getText().toString().replaceAll("\r\n","").replaceAll("\"","")
                            .replaceAll("'","");
                // An empty name, also one made only of quotes, keeps the dialog open.
                if(!fileName.equals("")){
                    fileText.setText(fileName);
                    dialog.dismiss();
                }
        });
        Button cancel=(Button) dialog.findViewById(R.id.name_cancel_button);
        cancel.setOnClickListener((view -> dialog.dismiss()));

    }
}
