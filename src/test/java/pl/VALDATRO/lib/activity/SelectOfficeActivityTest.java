package pl.VALDATRO.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.Set;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.Tasks;
import pl.VALDATRO.lib.WithServer;
import pl.VALDATRO.lib.validetecode.ValidateCodeResponse;

public class SelectOfficeActivityTest extends WithServer {

    static <T extends SettingsActivity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        Tasks.settle();
        return activity;
    }

    static void pick(SelectOfficeActivity picker, int position) {
        picker.offices.setSelection(position, false);
        Tasks.settle();
    }

    Set<String> registered(String office) {
        return server.offices.get(office).registered;
    }

    @Test
    public void pickingAnOfficeStoresAndRegistersItAndAChangeIsConfirmed() {
        SelectOfficeActivity picker = open(SelectOfficeActivity.class);
        String uuid = Application.getUUID(picker);

        assertEquals(4, picker.adapter.getCount());
        assertEquals("", picker.adapter.getItem(0).Caption);
        assertEquals(office1, picker.adapter.getItem(1).Url);

        pick(picker, 1);
        assertEquals(office1, PrefManager.getURL(picker));
        assertEquals("Urząd Miasta Testowo", PrefManager.getOffice(picker));
        assertTrue(registered("urzad1").contains(uuid));
        assertTrue(message(dialog()).startsWith("Wpisz kod autoryzacyjny"));

        pick(picker, 2);
        assertEquals("Czy chcesz zmienić urząd?", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(office2, PrefManager.getURL(picker));
        assertFalse(registered("urzad1").contains(uuid));
        assertTrue(registered("urzad2").contains(uuid));
    }

    @Test
    public void anOfficeWhoseServerFailsShowsErrorUrl() {
        SelectOfficeActivity picker = open(SelectOfficeActivity.class);
        server.stop();

        pick(picker, 1);
        assertEquals(View.VISIBLE, picker.errorUrl.getVisibility());
        assertEquals(0, picker.offices.getSelectedItemPosition());
        assertNull(PrefManager.getURL(picker));

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pick(picker, 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withNoServerThePickerStaysEmpty() {
        server.stop();
        SelectOfficeActivity picker = open(SelectOfficeActivity.class);

        assertEquals(0, picker.adapter.getCount());
    }

    @Test
    public void aValidCodeIsStoredAndAnInvalidOneIsNot() {
        store(office1, null);
        SelectOfficeActivity picker = open(SelectOfficeActivity.class);

        picker.code.setText("0000");
        picker.save.performClick();
        Tasks.settle();
        assertEquals("Kod jest nieprawidłowy.\nCzy chcesz kontynuować?", message(dialog()));
        assertNull(PrefManager.getCode(picker));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(picker.isFinishing());

        picker.code.setText("1234");
        picker.save.performClick();
        Tasks.settle();
        assertEquals("1234", PrefManager.getCode(picker));
        assertTrue(message(dialog()).startsWith("Kod poprawny"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());

        String reply = "<ICI_WebService_IciRest>\n<message>Uwaga</message>\n<verify><response>{}</response>"
                + "<status>success</status></verify></ICI_WebService_IciRest>";
        assertEquals("success", ValidateCodeResponse.parseValidateCodeResponse(
                new ByteArrayInputStream(reply.getBytes())).getStatus());
    }

    @Test
    public void anEmptyCodeIsStoredWithoutARequest() {
        store(office1, null);
        SelectOfficeActivity picker = open(SelectOfficeActivity.class);
        server.requests.clear();

        picker.code.setText("");
        picker.save.performClick();
        Tasks.settle();
        assertEquals("", PrefManager.getCode(picker));
        assertTrue(server.requests.isEmpty());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void changeCodeShowsTheFieldAndRemoveCodeClearsItAndDeregisters() {
        store(office2, "4321");
        PrefManager.setOffice(open(SettingsActivity.class), "Urząd Gminy Przykładowo");
        SelectOfficeActivity picker = open(SelectOfficeActivity.class);
        String uuid = Application.getUUID(picker);
        registered("urzad2").add(uuid);

        assertEquals(View.GONE, picker.code.getVisibility());
        picker.changeCode.performClick();
        assertEquals(View.VISIBLE, picker.code.getVisibility());
        assertEquals(View.VISIBLE, picker.save.getVisibility());

        picker.removeCode.performClick();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", PrefManager.getCode(picker));
        assertFalse(registered("urzad2").contains(uuid));
        assertTrue(server.requests.get(server.requests.size() - 1).contains("officeId=2&"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void settingsStoresAnAcceptedAddressAndRefusesAnother() {
        SettingsActivity settings = open(SettingsActivity.class);

        settings.serverEdit.setText(office1);
        settings.serverEdit.setText(office1 + "x");
        Tasks.settle();
        assertEquals(office1, PrefManager.getURL(settings));
        assertFalse(settings.code.isEnabled());

        settings.serverEdit.setText(office1);
        Tasks.settle();
        assertEquals(office1, PrefManager.getURL(settings));
        assertTrue(settings.code.isEnabled());

        settings.serverEdit.setText(server.address() + "/none");
        Tasks.settle();
        assertEquals("Nie prawidłowy adres", settings.serverLayoutName.getError().toString());
        assertFalse(settings.code.isEnabled());
        assertEquals(office1, PrefManager.getURL(settings));
    }

    @Test
    public void demoButtonEntersAndLeavesDemo() {
        store(office1, "1234");
        PrefManager.setOffice(open(SettingsActivity.class), "Urząd Miasta Testowo");
        SettingsActivity settings = open(SettingsActivity.class);

        settings.demo.performClick();
        assertTrue(PrefManager.getDemo(settings));
        assertNull(PrefManager.getURL(settings));
        assertNull(PrefManager.getCode(settings));
        assertNull(PrefManager.getOffice(settings));
        assertTrue(settings.isFinishing());

        settings = open(SettingsActivity.class);
        settings.continue_button.performClick();
        assertTrue(settings.isFinishing());

        settings = open(SettingsActivity.class);
        assertEquals("Wyłącz tryb demo", settings.demo.getText().toString());
        settings.demo.performClick();
        assertFalse(PrefManager.getDemo(settings));
        assertEquals(SelectOfficeActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
