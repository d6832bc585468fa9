/*
 * Sets up a server address, an access code and a demo mode, and serves as the base class of
 * SelectOfficeActivity, which reuses its fields and init. init requests the office list, binds
 * views and wires listeners. URL checks go through ValidateURLTask, answered by
 * OnValidateURLTaskResult, and code checks through ValidateCodeTask, answered by WSResult. Demo
 * mode lives only in PrefManager: isChecked reads it on each call and demoChecked lays out the
 * screen for it. instanceof SelectOfficeActivity checks let the subclass skip the URL text check
 * and receive the office list in its spinner.
 */
package pl.VALDATRO.lib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.Office;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.getoffice.GetOfficesTask;
import pl.VALDATRO.lib.validateurl.ValidateURLTask;
import pl.VALDATRO.lib.validetecode.ValidateCodeResponse;
import pl.VALDATRO.lib.validetecode.ValidateCodeTask;

public class SettingsActivity extends AppCompatActivity {
	Button save;
	Button urzad;
	Button demo;
	Button continue_button;

	boolean checked;

	/**
	 * Public; SelectOfficeActivity also clears and enables it.
	 */
	public EditText code;

	View server;
	/**
	 * Set by setOffices and passed as the "Offices" extra when SelectOfficeActivity is opened;
	 * null until setOffices runs.
	 */
	ArrayList<Office> offices;
	TextView info;
	LinearLayout form;
	TextInputLayout serverLayoutName;
	Button removeCode;
	EditText serverEdit;

	Button changeCode;
	Button advanced;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		init();

	}

	/**
	 * Each findViewById binds to the layout current at call time, so init must follow
	 * setContentView. The office request is sent only when connected, with UUID and GCM token as
	 * arguments.
	 */
	public void init() {



		if (Network.checkInternetConnection(this, true)) {

			String UUID = Application.getUUID(this);
			String GCM = PrefManager.getGCM(this);

			GetOfficesTask task = new GetOfficesTask();
			task.sa = this;
			task.execute(new String[] { UUID, GCM });

		}

		demo = findViewById(R.id.demo_button);

		continue_button = findViewById(R.id.continue_button);
		advanced = findViewById(R.id.Advanced);

		form = findViewById(R.id.form);
		info = findViewById(R.id.info);
		save = findViewById(R.id.SaveSettings);
		server = findViewById(R.id.input_server_url);

		// The same id is a Spinner in SelectOfficeActivity's layout; serverEdit then stays null,
		// which turns off the URL watcher and the URL prefill below.
		if (server instanceof EditText)
			serverEdit = (EditText) server;

		server.setOnFocusChangeListener(new UrlFocusChangeListener());

		code = findViewById(R.id.input_server_code);

		code.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!isChecked()) {
					if (hasFocus) {

						info.setText(getResources().getString(R.string.info_code));
						info.setVisibility(View.VISIBLE);

					} else {
						info.setVisibility(View.GONE);
					}
				}
			}

		});

		setChecked(PrefManager.getDemo(this));

		if (isChecked()) {
			demoChecked(true);
		} else {
			demoChecked(false);
		}

		if (urzad != null)
			urzad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SettingsActivity.this,
							SelectOfficeActivity.class);
					intent.putParcelableArrayListExtra("Offices", offices);
					startActivityForResult(intent, 888);
					finish();

				}
			});

		continue_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();

			}
		});
		// Leaving demo opens office selection with the current list; entering demo clears the
		// stored URL and code before closing.
		demo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChecked()) {
					PrefManager.setDemo(SettingsActivity.this, false);
					demoChecked(false);
					Intent intent = new Intent(SettingsActivity.this,
							SelectOfficeActivity.class);
					intent.putParcelableArrayListExtra("Offices", offices);
					startActivityForResult(intent, 888);
					finish();
				} else {
					PrefManager.setDemo(SettingsActivity.this, true);
					PrefManager.setURL(SettingsActivity.this, null);
					PrefManager.setCode(SettingsActivity.this, null);
					finish();
				}
			}
		});
		// Changes only the colour while pressed; returning false lets the click listener still
		// fire.
		demo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					demo.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this, R.color.white));

				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					demo.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this,
							R.color.colorPressed));
				}
				return false;
			}
		});

		// Each edit starts a new check of the whole field text.
		if (serverEdit != null)// in case is textbox
			serverEdit.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					validateServer();
				}
			});

		save.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					save.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this, R.color.white));

				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					save.setBackgroundColor(ContextCompat.getColor(SettingsActivity.this,
							R.color.colorPressed));

				}
				return false;
			}
		});

		// Code entry stays disabled until configured; a successful URL check enables it.
		if (!PrefManager.getIsConfigured(this)) {
			code.setEnabled(false);
		}

		// A stored code is loaded but its field hidden; a whitespace-only code counts as none.
		String codePref = PrefManager.getCode(this);
		if (codePref != null && !codePref.trim().isEmpty()) {
			code.setText(codePref);
			code.setVisibility(View.GONE);
		} else {
			code.setVisibility(View.VISIBLE);
		}

		serverLayoutName = findViewById(R.id.input_layout_name);

		String url = PrefManager.getURL(this);

		if (url != null && !url.trim().isEmpty() && serverEdit != null) {
			serverEdit.setText(url);
		}
		// In demo mode saving just closes. An empty code field stores an empty code and closes;
		// any other text is checked by the server with showInfoIfIsOk "true".
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isChecked()) {

					finish();
				} else {
					if (code.getText().toString() != null
							&& code.getText().toString().length() == 0) {

						PrefManager.setCode(SettingsActivity.this, "");
						finish();
					} else
						validate("true");
				}
			}
		});

	}
	/**
	 * Sends address, code text, GCM token, UUID and the flag to ValidateCodeTask; nothing is sent
	 * when offline or when getServerAddress returns null.
	 */
	public void validate(String showInfoIfIsOk) {

		if (Network.checkInternetConnection(this, true)&&getServerAddress()!=null) {
			String adr=getServerAddress();
			
			ValidateCodeTask task = new ValidateCodeTask();
			task.sa = this;
			String GCM = PrefManager.getGCM(this);
			String UUID = Application.getUUID(this);
			task.execute(new String[] { adr, code.getText().toString(),
					GCM, UUID, showInfoIfIsOk });
		}
	}

	/**
	 * Empty string when there is no text field, so this version never returns null.
	 */
	@NonNull
	public String getServerAddress() {
		String serverValue = "";
		if(serverEdit != null)
		serverValue = serverEdit.getText().toString();
		return serverValue;
	}

	private void setChecked(boolean demo) {

		if (isChecked()) {
			demoChecked(true);
		} else {
			demoChecked(false);
		}
	}

	/**
	 * In demo mode, the inputs are disabled and the form replaced by the demo notice and continue
	 * button. Otherwise the form shows, and save appears only while no code is stored.
	 */
	private void demoChecked(boolean checked) {

		server.setEnabled(!checked);
		code.setEnabled(!checked);

		if (checked) {
			if (advanced != null)
				advanced.setVisibility(View.INVISIBLE);

			info.setVisibility(View.VISIBLE);
			continue_button.setVisibility(View.VISIBLE);
			info.setText(getResources().getString(R.string.info_demo));
			demo.setText(getResources().getString(R.string.no_demo));
			save.setVisibility(View.GONE);
			form.setVisibility(View.GONE);
		} else {

			info.setText(getResources().getString(R.string.info_url));
			demo.setText(getResources().getString(R.string.demo));
			if (PrefManager.isCodeEmpty(this))
				save.setVisibility(View.VISIBLE);
			else
				save.setVisibility(View.GONE);
			info.setVisibility(View.GONE);
			continue_button.setVisibility(View.GONE);
			form.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Does nothing in SelectOfficeActivity, which checks office URLs itself; the return value is
	 * always true.
	 */
	private boolean validateServer() {
		if (!(this instanceof SelectOfficeActivity)) {
			if (Network.checkInternetConnection(this, true)) {
				ValidateURLTask task = new ValidateURLTask();
				task.sa = this;

				String GCM = PrefManager.getGCM(this);
				String UUID = Application.getUUID(this);

				task.execute(new String[] { getServerAddress(), GCM, UUID });
			}
		}

		return true;
	}

	/**
	 * Valid reply: the typed code is stored and the dialog's button closes the screen. Invalid: a
	 * null message becomes empty, and the user may stay to correct the code or leave.
	 */
	public void WSResult(String result) {
		ValidateCodeResponse.Verify ver = new ValidateCodeResponse.Verify();
		ver.setResponse(result);
		ver.parseResponse();
		String message = ver.message;

		if (ver.isValid) {
			PrefManager.setCode(this, code.getText().toString());
			new AlertDialog.Builder(SettingsActivity.this)
					.setTitle("Weryfikacja kodu")
					.setMessage(message + "\n ")

					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}

							}).setIcon(android.R.drawable.ic_dialog_info)
					.show();
		} else {

			if (message == null)
				message = "";
			new AlertDialog.Builder(SettingsActivity.this)
					.setTitle("Weryfikacja kodu")
					.setMessage(message + "\n" + "Czy chcesz kontynuować?")
					.setPositiveButton(R.string.correct,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setNegativeButton(R.string.exit_demo,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})

					.setIcon(android.R.drawable.ic_dialog_alert).show();

		}

	}

	/**
	 * Receives the address that was checked. Success clears the field error and enables code entry
	 * unless demo mode is on.
	 */
	public void OnValidateURLTaskResult(String result, String address) {
		if ("success".equals(result)) {
			serverLayoutName.setError("");
			if (!isChecked())
				code.setEnabled(true);
			// The address is stored only after the server accepts it: the one checked, not the field's text now.
			PrefManager.setURL(this, address);
		} else {
			serverLayoutName.setError("Nie prawidłowy adres");
			code.setEnabled(false);
		}
	}
	/**
	 * Shows the URL hint while the server field has focus, except in demo mode, mirroring the code
	 * field's listener.
	 */
	class UrlFocusChangeListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!isChecked()) {
				if (hasFocus) {
					info.setText(getResources().getString(R.string.info_url));
					info.setVisibility(View.VISIBLE);

				} else {
					info.setVisibility(View.GONE);
				}
			}

		}
	}

	/**
	 * Reads the stored flag on each call, so PrefManager.setDemo takes effect at once.
	 */
	public boolean isChecked() {
		return PrefManager.getDemo(this);
	}

	/**
	 * In SelectOfficeActivity the list also rebuilds the spinner through initCombo.
	 */
	public void setOffices(ArrayList<Office> offices) {
		this.offices = offices;

		if (this instanceof SelectOfficeActivity)
			((SelectOfficeActivity) this).initCombo(offices);

	}
}
