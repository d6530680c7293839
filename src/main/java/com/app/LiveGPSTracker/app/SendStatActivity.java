/*
 * Shows sending statistics for the current travel in two ways: the latest send result comes from
 * intent extras, and the totals come from TravelManager.getSendInfo through a callback. The status
 * text, its timestamp and the text and photo counts fill the current rows. The point count there
 * is zeroed when the status reports an error, no data or no send. When the current travel's site
 * id equals 5, a dialog offers to restore the last site id and return a needsync result to the
 * caller.
 */
package com.app.LiveGPSTracker.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

public class SendStatActivity extends AppCompatActivity {
    private final String Tag = this.getClass().getName();

    private Toolbar toolbar;
    private TextView sendTotal;
    private TextView sendPoint;
    private TextView sendText;
    private TextView sendPhoto;

    private TextView curTotal;
    private TextView curPoint;
    private TextView curText;
    private TextView curPhoto;

    private TextView noPoint;
    private TextView noText;
    private TextView noPhoto;

    private Button logBtn;

    private TravelManager travelManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the app locale to the base context before attaching it, and installs SplitCompat
        // so resources from on-demand splits resolve here.
        Logger.v(Tag,"OnAttach",false);
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.send_stat_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        travelManager=App_Application.getInstance().getTravelManager();
        sendTotal=(TextView) findViewById(R.id.send_total);
        sendPoint=(TextView) findViewById(R.id.send_point);
        sendText=(TextView) findViewById(R.id.point_text);
        sendPhoto=(TextView) findViewById(R.id.point_photo);

        curTotal=(TextView) findViewById(R.id.send_current);
        curPoint=(TextView) findViewById(R.id.current_point);
        curText=(TextView) findViewById(R.id.current_text);
        curPhoto=(TextView) findViewById(R.id.current_photo);

        noPoint=(TextView) findViewById(R.id.nosend_point);
        noText=(TextView) findViewById(R.id.nosend_text);
        noPhoto=(TextView) findViewById(R.id.nosend_photo);

        logBtn=(Button) findViewById(R.id.log_button);

        logBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent go=new Intent(getApplicationContext(), LogListActivity.class);
                startActivity(go);
            }
        });

        // The status line is the "status" extra plus a space, followed by date and time when a
        // nonzero timestamp is given; a zero timestamp leaves just the status and the space.
        String statText="";
        long timemillies=0;
        if((getIntent() !=null) && (getIntent().getExtras()!=null)){
            statText=getIntent().getExtras().getString("status");
            statText+=" ";
            timemillies=getIntent().getExtras().getLong("timemillies");
            if(timemillies!=0){
                // getNormalDate is given seconds while getTime is given the raw milliseconds.
                statText+=TravelManager.getNormalDate(timemillies/1000) + " "+
                        TravelManager.getTime(timemillies);
            }
            // The hint is added only when the status text contains the error string, and it also
            // makes the zero-points check below match.
            if(statText.contains(getString(R.string.error_send_travel)))
                statText+=" "+getString(R.string.error_send_travel_hint);
            curTotal.setText(statText);

            curText.setText(String.valueOf(getIntent().getExtras().getInt("textcount")));
            curPhoto.setText(String.valueOf(getIntent().getExtras().getInt("photocount")));

            // Any of the three failure or no-data status texts shows 0 sent points; otherwise the
            // count of last sent points comes from TravelManager.
            if(statText.contains(getString(R.string.error_send_travel))
                    || statText.contains(getString(R.string.nodata_send_travel))
                    || statText.contains(getString(R.string.no_send_travel))){
                curPoint.setText("0");
            }else {
                long lastsendedpoints=travelManager.getCountlastSendedPoints();
                curPoint.setText(String.valueOf(lastsendedpoints));
            }
        }
        // The totals fill in only when the callback returns a non-null SendInfo; otherwise those
        // fields keep their layout text.
        if (travelManager!=null){
            travelManager.getSendInfo(travelManager.getCurrentTravel().getId(), new TravelManager.OnSendInfoListener() {
                @Override
                public void onComlete(TravelManager.SendInfo sendInfo) {
                    if (sendInfo!=null){
                        sendTotal.setText(String.valueOf(sendInfo.getSendCount()));
                        sendPoint.setText(String.valueOf(sendInfo.getSendPoint()));
                        sendText.setText(String.valueOf(sendInfo.getSendTextPoint()));
                        sendPhoto.setText(String.valueOf(sendInfo.getSendPhotoPoint()));
                        noPoint.setText(String.valueOf(sendInfo.getNoSendPoint()));
                        noText.setText(String.valueOf(sendInfo.getNoSendTextPoint()));
                        noPhoto.setText(String.valueOf(sendInfo.getNoSendPhotoPoint()));
                    }
                }
            });
            // A site id of exactly 5 on the current travel opens the dialog as soon as the screen
            // is created.
            if (travelManager.getCurrentTravel().getSiteId()==5){travelDeletedOnServerError();}
        }

    }
    /**
     * Agree only closes the dialog. Resend restores the last site id, saves the travel, and sets
     * an OK result with needsync=true. The activity finishes after resend either way, but the
     * result is set only when TravelManager is available.
     */
    private void travelDeletedOnServerError(){
        AlertDialog.Builder myDlg = new AlertDialog.Builder(this);
        myDlg.setTitle(R.string.error);
        myDlg.setMessage(R.string.error_1004_message);
        myDlg.setIcon(R.drawable.ic_do_not_on_server);
        myDlg.setPositiveButton(R.string.i_agree_button, null);
        myDlg.setNegativeButton(R.string.resend_button, (dialog, which) -> {
            if (travelManager!=null){
                travelManager.getCurrentTravel().setSiteId(travelManager.getLastSiteId());
                travelManager.updateLocalTravel(travelManager.getCurrentTravel());
                Intent intent =new Intent();
                intent.putExtra("needsync",true);
                setResult(RESULT_OK,intent);
            }
            finish();
        });
        myDlg.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is set on each resume, after the toolbar has become the action bar.
        toolbar.setTitle(R.string.send_title);
    }
}
