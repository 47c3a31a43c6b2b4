package soda.com.sodasipo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.raltalor.android.ViewExtension;

import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.Model.Value1;

/**
 * The plug's own settings: name, versions, serial number, branding, clock, mode, alarm duration,
 * factory reset and firmware update. Every change is read back from the plug and shown.
 */
public class SettingsActivity extends PlugServiceActivity implements View.OnClickListener {

    static final int REQUEST_FIRMWARE_FILE = 1;
    static final Value1[] MODES = {Value1.SIPO_MODE_AUTO, Value1.SIPO_MODE_ON, Value1.SIPO_MODE_OFF};
    static final int[] MODE_BUTTONS = {R.id.radioButton_mode_auto, R.id.radioButton_mode_on, R.id.radioButton_mode_off};

    TextView textView_name, textView_firmware_version, textView_hardware_version, textView_serial_number,
            textView_branding, textView_clock;
    RadioGroup radioGroup_mode;
    EditText editText_alarm_duration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings_activity_title);

        textView_name = findViewById(R.id.textView_name);
        textView_firmware_version = findViewById(R.id.textView_firmware_version);
        textView_hardware_version = findViewById(R.id.textView_hardware_version);
        textView_serial_number = findViewById(R.id.textView_serial_number);
        textView_branding = findViewById(R.id.textView_branding);
        textView_clock = findViewById(R.id.textView_clock);
        radioGroup_mode = findViewById(R.id.radioGroup_mode);
        editText_alarm_duration = findViewById(R.id.editText_alarm_duration);

        for (int id : MODE_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.button_set_clock).setOnClickListener(this);
        findViewById(R.id.button_set_alarm_duration).setOnClickListener(this);
        findViewById(R.id.button_factory_reset).setOnClickListener(this);
        findViewById(R.id.button_firmware_update).setOnClickListener(this);
    }

    @Override
    void serviceIsActive() {
        readValues();
    }

    /**
     * Answers come in the order asked, so the progress bar hides with the last one.
     */
    void readValues() {
        showProgress();
        mBluetoothLeService.getSipoName(showIn(textView_name));
        mBluetoothLeService.getSipoFwVersion(showIn(textView_firmware_version));
        mBluetoothLeService.getSipoHwVersion(showIn(textView_hardware_version));
        mBluetoothLeService.getSipoSN(showIn(textView_serial_number));
        mBluetoothLeService.getSipoBranding(showIn(textView_branding));
        mBluetoothLeService.getTime(showClock);
        readMode();
        readAlarmDuration();
    }

    private final PlugService.ObjectCallback<Time> showClock = new PlugService.ObjectCallback<Time>() {
        @Override
        public void onAnswer(Time time) {
            textView_clock.setText(time.toStringFull());
        }
    };

    private PlugService.ObjectCallback<String> showIn(final TextView textView) {
        return new PlugService.ObjectCallback<String>() {
            @Override
            public void onAnswer(String data) {
                textView.setText(data);
            }
        };
    }

    void readMode() {
        mBluetoothLeService.getSipoMode(new PlugService.ObjectCallback<Value1>() {
            @Override
            public void onAnswer(Value1 mode) {
                radioGroup_mode.clearCheck();
                for (int i = 0; i < MODES.length; i++) {
                    if (MODES[i].equals(mode)) {
                        radioGroup_mode.check(MODE_BUTTONS[i]);
                    }
                }
            }
        });
    }

    void readAlarmDuration() {
        mBluetoothLeService.getAlarmDuration(new PlugService.ObjectCallback<Integer>() {
            @Override
            public void onAnswer(Integer duration) {
                editText_alarm_duration.setText("" + duration);
                hideProgress();
            }
        });
    }

    /**
     * Shows an error when the plug refused a change; either way the value is read back.
     */
    private PlugService.ObjectCallback<Boolean> thenRead(final Runnable read) {
        return new PlugService.ObjectCallback<Boolean>() {
            @Override
            public void onAnswer(Boolean success) {
                if (!success) {
                    snackbar(R.string.error);
                }
                read.run();
            }
        };
    }

    private void snackbar(int text) {
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        for (int i = 0; i < MODES.length; i++) {
            if (id == MODE_BUTTONS[i]) {
                mBluetoothLeService.setSipoMode(MODES[i], thenRead(new Runnable() {
                    @Override
                    public void run() {
                        readMode();
                    }
                }));
            }
        }
        if (id == R.id.button_set_clock) {
            // The plug's answer is the clock read back after setting it.
            mBluetoothLeService.setTime(new Time(), showClock);
        } else if (id == R.id.button_set_alarm_duration) {
            int duration;
            try {
                duration = Integer.parseInt(editText_alarm_duration.getText().toString());
            } catch (NumberFormatException e) {
                snackbar(R.string.not_a_number);
                return;
            }
            showProgress();
            mBluetoothLeService.setAlarmDuration(duration, thenRead(new Runnable() {
                @Override
                public void run() {
                    readAlarmDuration();
                }
            }));
        } else if (id == R.id.button_factory_reset) {
            ViewExtension.showYesNoDialog(this, getString(R.string.settings_factory_reset),
                    getString(R.string.settings_factory_reset_confirm), new ViewExtension.YesNoDialogCallbacks() {
                        @Override
                        public void onYes() {
                            mBluetoothLeService.factoryReset(thenRead(new Runnable() {
                                @Override
                                public void run() {
                                    readValues();
                                }
                            }));
                        }

                        @Override
                        public void onNo() {
                        }
                    });
        } else if (id == R.id.button_firmware_update) {
            // The chooser is another app: keep the plug connected while this screen is paused.
            PlugServiceActivity.setKeepConnectionAlive(true);
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_FIRMWARE_FILE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FIRMWARE_FILE) {
            PlugServiceActivity.setKeepConnectionAlive(false);
            if (resultCode == RESULT_OK) {
                sendFirmwareUpdate(data.getData());
            }
        }
    }

    /**
     * PlugService reads the firmware from a file path, so the picked content is copied to the
     * cache first.
     */
    void sendFirmwareUpdate(Uri uri) {
        File file = new File(getCacheDir(), "firmware.bin");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            snackbar(R.string.error);
            return;
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle(R.string.settings_firmware_update);
        progress.setMax((int) file.length());
        progress.show();

        mBluetoothLeService.sendFirmwareUpdate(file.getPath(), new PlugService.ObjectCallback<Boolean>() {
            @Override
            public void onAnswer(Boolean done) {
                progress.dismiss();
                snackbar(done ? R.string.settings_firmware_update_done : R.string.error);
            }
        }, new PlugService.ObjectCallback<PlugService.FirmwareUpdateProgress>() {
            @Override
            public void onAnswer(PlugService.FirmwareUpdateProgress sent) {
                progress.setProgress((int) sent.bytesSend);
            }
        });
    }
}
