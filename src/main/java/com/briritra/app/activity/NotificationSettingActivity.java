/*
 * Shows three notification toggles (voice, notifiQuanbo, notifiBriritra), each saved as the string
 * "true" or "false" through the application's shared-data helpers. fillContent inflates the
 * checkboxes and attaches listeners that write every change at once. onResume reloads the three
 * stored values into the boxes, so fillContent and init must both have run before it. fillHeader
 * adds a back button that closes the screen.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;

public class NotificationSettingActivity extends BaseActivity{
    /**
     * Null until fillContent binds them; onResume dereferences them.
     */
    private CheckBox voice, notifiQuanbo, notifiBriritra;
    private Button nexStepButton, backButton;
    private TextView titleText;
    private BriritraApplication appState;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
     
    }

    @Override
    protected Activity getActivity() {
      return this;
    }

    @Override
    protected void getBundle() {

    }

    @Override
    protected void init() {
      // The cast requires the app's Application class to be BriritraApplication, or it throws
      // ClassCastException.
      this.appState = ((BriritraApplication) getApplicationContext());
    }

    @Override
    protected void onCreateExcude() {
      super.showSelectedFooter(4);

    }
    
    @Override
    protected void onResume() {
      super.onResume();
      // Each key is read with "true" as the second argument, so all three are requested as on by
      // default.
      String isVoiceOpen = appState.getSharedate("voice", "true");
      String isQuanboNotifiOpen = appState.getSharedate("notifiQuanbo", "true");
      String isBriritraNotifiOpen = appState.getSharedate("notifiBriritra", "true");
      // Only the exact string "true" checks a box; any other stored text, such as "TRUE" or "1",
      // leaves it unchecked.
      if(isVoiceOpen.equals("true")){
        // If this changes the box's state, Android fires its listener, which writes the same value
        // straight back.
        voice.setChecked(true);
      }else{
        voice.setChecked(false);
      }
      if(isQuanboNotifiOpen.equals("true")){
        notifiQuanbo.setChecked(true);
      }else{
        notifiQuanbo.setChecked(false);
      }
      if(isBriritraNotifiOpen.equals("true")){
        notifiBriritra.setChecked(true);
      }else{
        notifiBriritra.setChecked(false);
      } 
      
    }

    @Override
    protected void fillHeader(Context context, View headerView) {
      View contentView = LayoutInflater.from(context).inflate(R.layout.two_button_header, null);
      ((LinearLayout) headerView).addView(contentView);
      // These lookups search the whole activity view tree, not contentView, so the header must
      // already be attached for them to find the buttons.
      backButton = (Button) findViewById(R.id.leftButton);
      nexStepButton = (Button) findViewById(R.id.rightButton);
      // INVISIBLE rather than GONE keeps the unused right button's space in the header.
      nexStepButton.setVisibility(View.INVISIBLE);
      titleText = (TextView) findViewById(R.id.title);
      titleText.setText("提醒设置");
      backButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            NotificationSettingActivity.this.finish();
        }
    });

    }

    @Override
    protected void fillContent(Context context, View content) {
      View contentView = LayoutInflater.from(context).inflate(R.layout.notifi_setting_content, null);
      ((LinearLayout) content).addView(contentView);
      // Lookups are scoped to the inflated content view.
      voice = (CheckBox)contentView.findViewById(R.id.voice);
      notifiQuanbo = (CheckBox)contentView.findViewById(R.id.quanboNotifi);
      notifiBriritra = (CheckBox)contentView.findViewById(R.id.briritraNotifi);
      
      voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){   
          @Override
          public void onCheckedChanged(CompoundButton buttonView,   
                  boolean isChecked) { 
              // The stored keys must match the ones onResume reads, or changes won't show up when
              // the screen resumes.
              if (isChecked){
                appState.editSharedate("voice", "true");
              }else{
                appState.editSharedate("voice", "false");
                 
              }   
          }   
      });  
      notifiBriritra.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){   
        @Override
        public void onCheckedChanged(CompoundButton buttonView,   
                boolean isChecked) { 
            if (isChecked){
              appState.editSharedate("notifiBriritra", "true");
            }else{
              appState.editSharedate("notifiBriritra", "false");
               
            }   
        }   
    });  
      notifiQuanbo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){   
        @Override
        public void onCheckedChanged(CompoundButton buttonView,   
                boolean isChecked) { 
            if (isChecked){
              appState.editSharedate("notifiQuanbo", "true");
            }else{
              appState.editSharedate("notifiQuanbo", "false");
               
            }   
        }   
    });
    }

}
