/*
 * Base activity for the app's screens. On creation it sets the shared debug flag in
 * ThingsToDoUtils from the installed package's debuggable flag. It inflates one options menu and
 * maps each item either to starting a screen or to starting the synchronizer service. Subclasses
 * also get helpers for an OK-only message dialog and a toast.
 */
package jp.ne.tordavel.things.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.service.SynchronizerService;

public class ThingsBaseActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // debug mode
        try{
            // Looks the package up by its fixed name; if it is not found the stack trace is
            // printed and the flag keeps its current value.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo("jp.ne.tordavel.things", 0);
            if((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
                // Only ever set to true here, never reset.
                ThingsToDoUtils.sDebugMode = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // for ActionBar
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.main_menu, menu);
        // The menu is inflated first so the superclass sees the complete menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, final MenuItem item) {
        // Handled items return true below; any other id is passed to the superclass.
        switch (item.getItemId()) {
            case R.id.summary:
                startActivity(new Intent(this, SummaryActivity.class));
                break;
            case R.id.tasklists:
                startActivity(new Intent(this, TaskListsActivity.class));
                break;
            case R.id.add_task:
                startActivity(new Intent(this, EditTaskActivity.class));
                break;
            case R.id.tasks:
                startActivity(new Intent(this, FilterActivity.class));
                break;
            case R.id.repetitions:
                startActivity(new Intent(this, RepetitionsActivity.class));
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.sync_now:
                // Starting the service is asynchronous, so the toast shows before any sync work
                // has run.
                Toast.makeText(this, "Synchronizing...", Toast.LENGTH_LONG).show();
                startService(new Intent(this, SynchronizerService.class));
                break;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
        return true;
    }

    public Dialog showMessageDialog(String message, String title, DialogInterface.OnDismissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // A null title leaves the dialog without a title.
        if (title != null) {
            builder.setTitle(title);
        }
        // A null click listener means OK just closes the dialog, which still fires the dismiss
        // listener set below.
        builder.setPositiveButton(R.string.label_ok, null);
        final AlertDialog ad = builder.show();
        // Set after show() on the created dialog, then returned so callers can dismiss it
        // themselves.
        ad.setOnDismissListener(listener);
        return ad;
    }

    public void showToast(String message, boolean lengthLong) {
        Toast.makeText(this, message, (lengthLong) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

}
