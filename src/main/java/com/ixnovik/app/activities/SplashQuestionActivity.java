/*
 * Asks on first launch whether to set up notifications. The negative button goes straight to
 * HomeActivity. The positive button opens NotificationSetupActivity with type Splash and request
 * code 14, and the result decides the stored notifications preference before going home. Both
 * paths finish this activity.
 */
package com.ixnovik.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.abstracts.DBActivity;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.util.ContextLocalizer;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SplashQuestionActivity  extends DBActivity {
    /**
     * Built after setContentView so the button lookups succeed.
     */
    public class SplashQuestionViews {
        public Button positiveButton;
        public Button negativeButton;
        public SplashQuestionViews(){
             positiveButton = SplashQuestionActivity.this.findViewById(R.id.splash_question_positive_button);
             negativeButton = SplashQuestionActivity.this.findViewById(R.id.splash_question_negative_button);
        }
    }
    SplashQuestionViews views;

    private void  onNegativeClicked(View v){
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    private void onSetupNotifications(View v){
        Intent intent=new Intent(getApplicationContext(), NotificationSetupActivity.class);
        // The enum's string form is passed as the "type" extra.
        intent.putExtra("type", NotificationSetupActivity.SetupType.Splash.toString());
        startActivityForResult(intent,14);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(ContextLocalizer.localize(newBase)));
    }
    @Override
    protected  void onActivityResult (int requestCode, int resultCode, Intent data){
           super.onActivityResult(requestCode,resultCode,data);
           // Every result for code 14 leads home. Only RESULT_OK stores true; anything else,
           // including a back press in the setup screen, stores false.
           if (requestCode==14) {
               startActivity(new Intent(this, HomeActivity.class));
               AppPreferences.setNotifications(resultCode==Activity.RESULT_OK);
               finish();
           }
    }


    @Override
     public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_question_activity);
        views=new SplashQuestionViews();
        views.negativeButton.setOnClickListener(this::onNegativeClicked);
        views.positiveButton.setOnClickListener(this::onSetupNotifications);
    }
}
