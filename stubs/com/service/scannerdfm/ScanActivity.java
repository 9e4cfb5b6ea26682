package com.service.scannerdfm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the scan screen of the on-demand module "scannerdfm", started by class name from
 * com.velralix.scanner.Scanner: it would read a meter's code or dial with the camera, a device
 * that isn't here. This screen takes the text the camera would read and returns it as the String
 * extra "Result" with RESULT_OK, keeping digits only when the boolean extra "onlyDigits" is true.
 * Back returns RESULT_CANCELED.
 */
public class ScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean onlyDigits = getIntent().getBooleanExtra("onlyDigits", false);

        final EditText editText = new EditText(this);
        if (onlyDigits)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button buttonOk = new Button(this);
        buttonOk.setText(android.R.string.ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = editText.getText().toString();
                if (onlyDigits)
                    result = result.replaceAll("[^0-9]", "");
                setResult(RESULT_OK, new Intent().putExtra("Result", result));
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        layout.addView(buttonOk);
        setContentView(layout);
    }
}
