/*
 * Collects call prefixes from the user and returns them to the calling screen, in one of two
 * layouts chosen by the "Mode" intent extra. onCreate reads the mode, and initView fills the
 * fields from the "CallConfig" preferences. In config mode, initView also detects whether the
 * phone has dual SIMs through checkSimCard. initEvent wires the buttons, and submit writes the
 * edited values back to the same preferences. submit then finishes with result code 802 and a
 * bundle keyed by RESULT_NUMBER, plus RESULT_TYPE in import mode.
 */
package com.jalnevio.mvc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnevio.mvc.dialog.MessageDialog;
import com.jalnevio.mvc.dualsim.TelephonyManagement;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;

public class ImportPrefixActivity extends AppCompatActivity {

    /**
     * Intent extra key for the mode; only MODE_CONFIG is tested explicitly, so any other non-null
     * value gets the import layout and import saving.
     */
    public static final String MODE = "Mode";
    public static final String MODE_IMPORT = "ModeImport";
    public static final String MODE_CONFIG = "ModeConfig";

    /**
     * Keys of the result bundle; RESULT_TYPE carries either RESULT_TYPE_ALL or
     * RESULT_TYPE_ALTERNATE and is only put in import mode.
     */
    public static final String RESULT_NUMBER = "Number";
    public static final String RESULT_TYPE = "Type";
    public static final String RESULT_TYPE_ALL = "TypeAll";
    public static final String RESULT_TYPE_ALTERNATE = "TypeAlternate";

    private static final String TAG = "ImportPrefixActivity";

    private String mode;

    private TextView tvSim1, tvSim2, tvMark;

    private EditText etContent1, etContent2, etNumber1, etNumber2;
    private RadioButton rdbAll, rdbAlternate;
    /**
     * Set to RESULT_TYPE_ALL in onCreate and changed only by the two radio button click listeners.
     */
    private String type;

    private View tvOk, tvCancel;

    /**
     * Decides in submit whether the second SIM's prefix and limit are stored and whether the
     * result is labelled per card; true only after checkSimCard reports a dual-SIM phone.
     */
    private boolean isDualsim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_prefix);

        type = RESULT_TYPE_ALL;

        mode = getIntent().getStringExtra(MODE);
        // Without a mode there is no layout to choose, so initView and initEvent are skipped and
        // the dialog's button is the only way out.
        if (mode == null) {
            noDataExit();
            return;
        }
        isDualsim = false;
        initView();
        initEvent();
    }

    /**
     * Shows a one-button error dialog whose button dismisses it and finishes the activity.
     */
    private void noDataExit() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // finish
                ImportPrefixActivity.this.finish();
            }
        });
        builder.create().show();
    }

    private void initView() {
        tvMark = (TextView) findViewById(R.id.tvMark);

        tvSim1 = (TextView) findViewById(R.id.tvSim1);
        tvSim2 = (TextView) findViewById(R.id.tvSim2);

        etContent1 = (EditText) findViewById(R.id.etContent1);
        etContent2 = (EditText) findViewById(R.id.etContent2);
        etNumber1 = (EditText) findViewById(R.id.etNumber1);
        etNumber2 = (EditText) findViewById(R.id.etNumber2);
        rdbAll = (RadioButton) findViewById(R.id.rdbAll);
        rdbAlternate = (RadioButton) findViewById(R.id.rdbAlternate);

        tvOk = findViewById(R.id.tvOk);
        tvCancel = findViewById(R.id.tvCancel);

        SharedPreferences preferences = getSharedPreferences("CallConfig",
                Context.MODE_PRIVATE);

        String prefix1Orig;
        String prefix2Orig;
        String prefix1 = "";
        String prefix2 = "";
        int maxPrefix1;
        int maxPrefix2;
        // Import layout: a single prefix stored under "ImportPrefix" plus the type radio group;
        // all number-limit and second-SIM rows are hidden.
        if (!mode.equals(MODE_CONFIG)){
            tvMark.setText(R.string.import_prefix_mark1);
            prefix1 = preferences.getString("ImportPrefix", "");
            findViewById(R.id.layNumber1).setVisibility(View.GONE);
            findViewById(R.id.line2).setVisibility(View.GONE);

            findViewById(R.id.laySim2).setVisibility(View.GONE);
            findViewById(R.id.line3).setVisibility(View.GONE);
            findViewById(R.id.layNumber2).setVisibility(View.GONE);
            findViewById(R.id.line4).setVisibility(View.GONE);

            etContent1.setText(prefix1);
        }
        else {
            // Config layout: the type radio group is hidden and both SIM prefixes and their limits
            // are shown.
            findViewById(R.id.rgType).setVisibility(View.GONE);

            tvMark.setText(R.string.import_prefix_mark2);
            prefix1Orig = preferences.getString("CallPrefix1", "");
            prefix2Orig = preferences.getString("CallPrefix2", "");

            // Prefixes are stored separated by ";" but edited separated by spaces; submit converts
            // them back, e.g. "12;34" is shown as "12 34".
            prefix1 = prefix1Orig.replaceAll(";", " ");
            prefix2 = prefix2Orig.replaceAll(";", " ");

            // A limit never saved before is shown as 100.
            maxPrefix1 = preferences.getInt("CallMaxPrefix1", 100);
            maxPrefix2 = preferences.getInt("CallMaxPrefix2", 100);

            // If reading SIM state throws, the screen falls back to the single-SIM layout and
            // isDualsim stays false, so only the first prefix is kept.
            try {
                checkSimCard();
            } catch (Exception e) {
                findViewById(R.id.laySim2).setVisibility(View.GONE);
                findViewById(R.id.line3).setVisibility(View.GONE);
                findViewById(R.id.layNumber2).setVisibility(View.GONE);
                findViewById(R.id.line4).setVisibility(View.GONE);
                isDualsim = false;

                Toasty.warning(ImportPrefixActivity.this, "读取手机卡信息授权出错", Toast.LENGTH_SHORT, true).show();
            }

            etContent1.setText(prefix1);
            etContent2.setText(prefix2);
            etNumber1.setText(String.valueOf(maxPrefix1));
            etNumber2.setText(String.valueOf(maxPrefix2));
        }
    }

    private void initEvent() {
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImportPrefixActivity.this.finish();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // submit runs only when Common.isNotFastDoubleClick returns true, so a rapid
                // second tap does not save and finish twice.
                if (Common.isNotFastDoubleClick()) {
                    submit();
                }
            }
        });

        rdbAll.setOnClickListener(v -> type = RESULT_TYPE_ALL);
        rdbAlternate.setOnClickListener(v -> type = RESULT_TYPE_ALTERNATE);
    }

    /**
     * Resets isDualsim, then either hides the second-SIM rows or relabels both rows as main and
     * secondary card.
     */
    private void checkSimCard() {
        isDualsim = false;

        // 获取双卡状态
        if (!TelephonyManagement.getInstance().updateTelephonyInfo(ImportPrefixActivity.this)
                .getTelephonyInfo(ImportPrefixActivity.this).isDualSIM()) {
            findViewById(R.id.laySim2).setVisibility(View.GONE);
            findViewById(R.id.line3).setVisibility(View.GONE);
            findViewById(R.id.layNumber2).setVisibility(View.GONE);
            findViewById(R.id.line4).setVisibility(View.GONE);
            tvSim1.setText("外呼前缀：");
        } else {
            isDualsim = true;
            tvSim1.setText("主卡前缀：");
            tvSim2.setText("副卡前缀：");
        }
    }

    /**
     * Reads and trims all four inputs, even though import mode uses only etContent1.
     */
    private void submit() {
        String content1 = etContent1.getText().toString().trim();
        String content2 = etContent2.getText().toString().trim();

        String number1 = etNumber1.getText().toString().trim();
        String number2 = etNumber2.getText().toString().trim();

        // Import mode saves its prefix and returns it with the chosen type.
        if (!mode.equals(MODE_CONFIG)) {
            getSharedPreferences("CallConfig", Context.MODE_PRIVATE).edit().putString("ImportPrefix", content1).apply();
            Bundle bundle = new Bundle();
            bundle.putString(RESULT_NUMBER, content1);
            bundle.putString(RESULT_TYPE, type);
            setResult(802, new Intent().putExtras(bundle));
            this.finish();
        } else {
            String prefix1;
            // Runs of three, then two, spaces are collapsed before spaces become separators, e.g.
            // "12   34 56" becomes "12 34 56", then "12;34;56".
            prefix1 = content1.replaceAll("   ", " ");
            prefix1 = prefix1.replaceAll("  ", " ");
            prefix1 = prefix1.replaceAll(" ", ";");

            String prefix2;
            prefix2 = content2.replaceAll("   ", " ");
            prefix2 = prefix2.replaceAll("  ", " ");
            prefix2 = prefix2.replaceAll(" ", ";");

            SharedPreferences preferences = getSharedPreferences("CallConfig",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("CallPrefix1", prefix1);
            editor.putInt("CallMaxPrefix1", Common.parseInt(number1));

            // On a single-SIM phone the second prefix is cleared and its stored limit is left as
            // it was.
            if (isDualsim) {
                editor.putString("CallPrefix2", prefix2);
                editor.putInt("CallMaxPrefix2", Common.parseInt(number2));
            } else {
                editor.putString("CallPrefix2", "");
            }

            editor.apply();

            String showRnumber = "";
            Bundle bundle = new Bundle();
            if (isDualsim) {
                // Builds a labelled summary for display: one line per non-empty card, or an empty
                // string when both prefixes are empty.
                if (prefix1.isEmpty() && prefix2.isEmpty()) {

                } else if (!prefix1.isEmpty() && prefix2.isEmpty()) {
                    showRnumber = "主卡：" + prefix1;
                } else if (prefix1.isEmpty() && !prefix2.isEmpty()) {
                    showRnumber = "副卡：" + prefix2;
                } else if (!prefix1.isEmpty() && !prefix2.isEmpty()) {
                    showRnumber = "主卡：" + prefix1 + "\n副卡：" + prefix2;
                }
                bundle.putString(RESULT_NUMBER, showRnumber);
            } else {
                // Single SIM: the semicolon-joined first prefix is returned unlabelled.
                bundle.putString(RESULT_NUMBER, prefix1);
            }

            Intent intent = new Intent();
            intent.putExtras(bundle);

            // 802 is the result code the caller matches on.
            setResult(802, intent);

            this.finish();
        }
    }
}
