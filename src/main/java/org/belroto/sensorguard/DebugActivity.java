/*
 * Shows one of two panels from a single layout. By default it shows the app version, a settings
 * string and a debug log, all obtained from Utils. When the launching intent carries the int extra
 * type equal to 1, it shows a help page rendered from HTML instead. The clear button wipes the
 * debug log through Utils and then rebuilds the same text, so the view reflects the emptied log.
 */
package org.belroto.sensorguard;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DebugActivity extends AppCompatActivity {
    private PackageInfo pInfo;
    private EditText debugEdit;
    private Button btnClearDebug;
    private Utils log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        // Defaults to 0, the debug view, when the activity is started without extras; getInt also
        // yields 0 if the bundle lacks the key.
        int type = 0;
        if (getIntent().getExtras() != null){
            Bundle extras = getIntent().getExtras();
            type = extras.getInt("type");
        }
        LinearLayout llHelp = (LinearLayout) findViewById(R.id.llHelp);
        LinearLayout llDebug = (LinearLayout) findViewById(R.id.llDebug);
        TextView txtHelp = (TextView) findViewById(R.id.textViewHelp);
        // type 1 shows the help page instead of the debug log
        if (type == 1){
            // The help string is parsed as HTML so markup in the resource becomes styled text. The
            // debug panel is only hidden, not removed, so the code below still finds and fills
            // editTextDebug.
            txtHelp.setText(Html.fromHtml(getString(R.string.text_help)));
            setTitle(getString(R.string.action_help));
            llHelp.setVisibility(View.VISIBLE);
            llDebug.setVisibility(View.GONE);
        }
        debugEdit = (EditText) findViewById(R.id.editTextDebug);
        log = new Utils(getApplicationContext());
        try {
            // Flag 0 asks for basic package data only; versionName is the only field read from it.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        debugEdit.setText("Version:" + pInfo.versionName + "\nSettings info: \n" + log.getSettingsStringFromFile() +
                "\n *Debug log: \n" + log.getDebugStringFromFile());
        btnClearDebug = (Button) findViewById(R.id.buttonClearDebug);
        btnClearDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.clearDebugLog();
                // After clearing, addDebugStringToFile is called with an empty string before the
                // text is rebuilt, so the refreshed view is read back through Utils rather than
                // set to blank directly.
                log.addDebugStringToFile("");
                debugEdit.setText("Version: " + pInfo.versionName +
                        "\nSettings info: \n" + log.getSettingsStringFromFile() +
                        "\n *Debug log: \n" + log.getDebugStringFromFile());
            }
        });
    }
}
