/*
 * Lets the user pick an office from a spinner, filled first from the launching intent's "Offices"
 * list and later from the list passed to setOffices/initCombo. Picking an office whose URL differs
 * from the stored one shows a progress dialog and starts ValidateURLTask, which answers through
 * OnValidateURLTaskResult. After confirmation, officeValidSelect stores the new URL and caption,
 * registers the office with SetOfficeTask and starts code validation. The stored URL in
 * PrefManager is the shared state: isSelected compares against it, and officeFromPref restores the
 * selection from the stored caption.
 */
package pl.VALDATRO.lib.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.Field;
import java.util.ArrayList;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.Office;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.validateurl.ValidateURLTask;
import pl.VALDATRO.lib.validetecode.DeselectOfficeTask;
import pl.VALDATRO.lib.validetecode.SetOfficeTask;

public class SelectOfficeActivity extends SettingsActivity {
	Spinner offices;
	Button advanced;
	TextView registered;
	TextView errorUrl;
	TextView input_server_code_label;

	ArrayAdapter<Office> adapter;
	ProgressDialog progressDialog;
	/**
	 * Last list passed to initCombo; officeValidSelect searches it for the office with the old
	 * stored URL so that office is deselected on the server before switching. While null, no
	 * deselect is sent.
	 */
	private ArrayList<Office> cachedOffices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_office);

		Intent intent = getIntent();

		errorUrl = findViewById(R.id.errorUrl);

		// Null when the activity starts without the extra; the spinner then stays empty until
		// initCombo fills it.
		final ArrayList<Office> officesList = intent
				.getParcelableArrayListExtra("Offices");

		advanced = findViewById(R.id.Advanced);
		input_server_code_label = findViewById(R.id.input_server_code_label);
		offices = findViewById(R.id.input_server_url);

		if (PrefManager.getIsConfigured(this)) {
			findViewById(R.id.selectOfficeLbl)
					.setVisibility(View.GONE);
			findViewById(R.id.input_layout_name)
					.setVisibility(View.GONE);
			advanced.setVisibility(View.GONE);
			findViewById(R.id.demo_button).setVisibility(View.GONE);
			code.setEnabled(true);
		}
		// Limit the height of the spinner's drop-down list
		try {
			// Reads the spinner's private popup field by reflection to cap the drop-down at 500
			// pixels; when the field is missing or is not a ListPopupWindow, the exception is
			// swallowed and the default height stays.
			Field popup = Spinner.class.getDeclaredField("mPopup");
			popup.setAccessible(true);
			ListPopupWindow spinnerPopup = (ListPopupWindow) popup.get(offices);
			spinnerPopup.setHeight(500);
		} catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
		}
		registered = findViewById(R.id.Registred);
		removeCode = findViewById(R.id.RemoveCode);
		removeCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(SelectOfficeActivity.this)
						.setTitle("Usuniecie kodu")
						.setMessage("Czy na pewno chesz usunąc kod?")
						.setNegativeButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Arguments go to DeselectOfficeTask in this order: UUID,
										// GCM token, selected office Id (an empty string when
										// nothing is selected), stored URL.
										String GCM = PrefManager.getGCM(SelectOfficeActivity.this);
										String UUID = Application
												.getUUID(SelectOfficeActivity.this);
										
										DeselectOfficeTask deselectTask = new DeselectOfficeTask();
										
										String url = PrefManager.getURL(SelectOfficeActivity.this);
										Office current = (Office) offices.getSelectedItem();
										
										deselectTask.execute(new String[] { UUID, GCM, current == null ? "" : Integer.toString(current.Id), url});
										
										
										// The code is cleared locally right after the task starts,
										// without waiting for its result.
										PrefManager.setCode(
												SelectOfficeActivity.this, "");
										SelectOfficeActivity.this.finish();
									}
								})
						.setPositiveButton(R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								})
						.setIcon(android.R.drawable.ic_dialog_alert).show();

			}
		});
		changeCode = findViewById(R.id.ChangeCode);
		changeCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				code.setText("");
				code.setVisibility(View.VISIBLE);
				changeCode.setVisibility(View.GONE);
				save.setVisibility(View.VISIBLE);
				registered.setVisibility(View.GONE);
				input_server_code_label.setVisibility(View.VISIBLE);
			}
		});
		// With no stored code, the remove/change actions and the registered label are hidden;
		// otherwise the registered state shows and code entry is hidden.
		if (PrefManager.isCodeEmpty(this)) {
			removeCode.setVisibility(View.GONE);
			changeCode.setVisibility(View.GONE);
			registered.setVisibility(View.GONE);
		} else {
			registered.setVisibility(View.VISIBLE);
			save.setVisibility(View.GONE);
			input_server_code_label.setVisibility(View.GONE);
			code.setVisibility(View.GONE);
		}
		offices.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
		// Intent-provided offices go in without the blank first entry that initCombo adds.
		adapter = new ArrayAdapter<Office>(this, R.layout.ofice_item);
		if (officesList != null)
			adapter.addAll(officesList);
		offices.setAdapter(adapter);
		officeFromPref();

		offices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> view, View itemView,
					int position, long id) {
				Office o = (Office) offices.getSelectedItem();
				// Re-picking the stored office does nothing. Example: with stored URL A, picking
				// an office with URL B shows the dialog and runs validateServer(B), while an
				// office with an empty URL is ignored.
				if (!isSelected(o)) {

					if (o != null && o.Url != null && !o.Url.isEmpty()) {

						progressDialog = ProgressDialog.show(SelectOfficeActivity.this, "", "Weryfikacja urzędu");

						validateServer(o.Url);
					}

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				code.setEnabled(false);
			}

		});



		advanced.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the plain settings screen with request code 888 and closes this one.
				startActivityForResult(new Intent(SelectOfficeActivity.this,
						SettingsActivity.class), 888);
				finish();

			}
		});
		init();
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

	}

	/**
	 * Matches by Caption, not URL: the first item whose Caption equals the stored office name is
	 * selected and code entry enabled; a null name or no match leaves the selection unchanged.
	 */
	private void officeFromPref() {
		String office = PrefManager.getOffice(this);
		if (office != null)
			for (int i = 0; i < adapter.getCount(); i++) {
				if (office.equals(adapter.getItem(i).Caption)) {
					offices.setSelection(i);
					code.setEnabled(true);
					break;
				}
			}
	}

	/**
	 * With no connection, no result callback will come, so the caller's progress dialog is
	 * dismissed here; otherwise OnValidateURLTaskResult dismisses it.
	 */
	private void validateServer(String Url) {

		if (Network.checkInternetConnection(this, true)) {
			ValidateURLTask task = new ValidateURLTask();
			task.so = this;
			String GCM = PrefManager.getGCM(this);
			String UUID = Application.getUUID(this);
			task.execute(new String[] { Url, GCM, UUID });
		} else
			progressDialog.dismiss();
	}

	/**
	 * Reads the current selection again rather than the office that started the check. With no
	 * stored URL the choice is applied at once; otherwise the user confirms, and declining
	 * restores the stored office.
	 */
	public void OnValidateURLTaskResult(final String result) {
		progressDialog.dismiss();
		progressDialog=null;
		final Office o = (Office) offices.getSelectedItem();
		if (!isSelected(o)) {

			if (PrefManager.getURL(this) == null)
				officeValidSelect(result, o);
			else {
				new AlertDialog.Builder(SelectOfficeActivity.this)
						.setTitle("Zmiana urzędu")
						.setMessage("Czy chcesz zmienić urząd?")
						.setNegativeButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										officeValidSelect(result, o);
									}
								})
						.setPositiveButton(R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										officeFromPref();

									}
								})
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		}
	}

	/**
	 * Any result other than "success" shows the error label, resets the spinner to position 0 (the
	 * blank entry when initCombo built the adapter) and disables code entry.
	 */
	private void officeValidSelect(String result, final Office o) {
		if ("success".equals(result)) {

			String GCM = PrefManager.getGCM(this);
			String UUID = Application.getUUID(this);
			
			// Read before setURL below, so this is still the previous office's URL.
			String url=PrefManager.getURL(this);
			if (url != null && this.cachedOffices != null) {
				for (Office x : this.cachedOffices)
					if (url.equals(x.Url)) {
						DeselectOfficeTask  deselectTask = new DeselectOfficeTask();
						deselectTask.execute(new String[] { UUID, GCM, Integer.toString(x.Id), url});
				
			}
			}
			
			
			errorUrl.setVisibility(View.GONE);
			PrefManager.setCode(SelectOfficeActivity.this, null);
			code.setText("");

			PrefManager.setURL(this, o.Url);
			PrefManager.setOffice(this, o.Caption);
			
			SetOfficeTask task = new SetOfficeTask();
			task.execute(new String[] { UUID, GCM, Integer.toString(o.Id), o.Url});
			// getServerAddress in this class returns the URL stored just above, so the code is
			// checked against the new office.
			validate("false");

			if (!isChecked())

				code.setEnabled(true);
			PrefManager.setURL(this, o.Url);

		} else {
			errorUrl.setVisibility(View.VISIBLE);
			offices.setSelection(0);
			code.setEnabled(false);
		}
	}

	/**
	 * A null office or URL counts as not selected.
	 */
	private boolean isSelected(Office o) {
		String url = PrefManager.getURL(this);
		if (o == null || o.Url == null || !o.Url.equals(url)) {
			return false;
		}
		return true;
	}



	/**
	 * Returns the stored URL instead of text-field content; may be null when none is stored, and
	 * validate then sends nothing.
	 */
	@Override
	@NonNull
	public String getServerAddress() {
		return PrefManager.getURL(this);
	}

	/**
	 * Caches the list at once but rebuilds the adapter on the UI thread. A blank office with Id -1
	 * goes first so position 0 means no choice; a null list leaves the spinner with an empty
	 * adapter.
	 */
	public void initCombo(final ArrayList<Office> array) {
		this.cachedOffices=array;
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter = new ArrayAdapter<Office>(SelectOfficeActivity.this,
						R.layout.ofice_item);
				Office o = new Office("", null, -1);
				if (array != null) {
					adapter.add(o);
					adapter.addAll(array);
				}
				offices.setAdapter(adapter);

				officeFromPref();
			}
		});
	}

	private GoogleApiClient client;

	/**
	 * Describes this screen as a completed view action; onStart begins it and onStop ends it on
	 * the same client.
	 */
	public Action getIndexApiAction() {
		Thing object = new Thing.Builder().setName("SelectOffice Page")
				.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();
		return new Action.Builder(Action.TYPE_VIEW).setObject(object)
				.setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The client built at the end of onCreate connects here and disconnects in onStop, after
		// the action is ended.
		client.connect();
		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	public void onStop() {
		super.onStop();

		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		client.disconnect();
	}

}
