/*
 * First-run screen with two buttons: one opens OAuth setup for syncing and the other goes straight
 * to the summary screen.
 */
package jp.ne.tordavel.things.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.ne.tordavel.things.R;

public class WelcomeActivity extends Activity implements View.OnClickListener {
    private Button mSync;
    private Button mStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);

        mSync = (Button) findViewById(R.id.setup_sync);
        mStart = (Button) findViewById(R.id.start);

        mSync.setOnClickListener(this);
        mStart.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The buttons are told apart by object identity with the stored references.
        if (v == mSync) {
            startActivity(new Intent(this, OAuthActivity.class));
        } else if (v == mStart) {
            startActivity(new Intent(this, SummaryActivity.class));
        }
    }

}
