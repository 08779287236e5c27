/*
 * Builds the privacy policy page in code: the policy string in a padded TextView inside a
 * ScrollView, with no layout file.
 */
package com.pelteto.gifmaker.gifcreator.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.R;

/**
 * The privacy policy page opened from the settings screen: the policy text, scrollable.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16 dp converted to pixels, e.g. 32 px at density 2, so the margin looks the same on
        // every screen density.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView policyText = new TextView(this);
        policyText.setPadding(padding, padding, padding, padding);
        policyText.setText(R.string.privacy_policy_text);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(policyText);
        setContentView(scrollView);
    }
}
