/*
 * Tests the user list. Each user is a LinearLayout row in the root view, coloured by its state,
 * and clicking a row makes that user active. twoUsers builds one registered user and one
 * unregistered active user. The spinner filter reopens the list with fewer rows, and the add
 * button and menu items open their screens.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ElencoUtentiTest extends AppTestBase {

	/** A registered user PAZ001 of clinica1 with an alert, and the active, unregistered PAZ100 of clinica2. */
	static void twoUsers() {
		firstUser("Mario", "PAZ001", "clinica1");
		registeredUser();
		UtentiTest.add(open(InserimentoUtente.class), "Anna", "PAZ100", "clinica2");
		// Takes the screen started after the add, so later nextIntent calls see only what the
		// tests start.
		nextIntent();
		// The notification flag is set after both users exist. The first user's row then shows the
		// notification colour.
		Utils.setNotification("1", app());
	}

	/**
	 * Keeps only the LinearLayout children of the root, so the spinner and the add button are left
	 * out.
	 */
	static List<LinearLayout> rows(ElencoUtenti list) {
		ViewGroup root = list.findViewById(R.id.elenco_utenti_root);
		List<LinearLayout> rows = new ArrayList<>();
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof LinearLayout)
				rows.add((LinearLayout) root.getChildAt(i));
		return rows;
	}

	static String name(LinearLayout row) {
		// The name is the third child of the row's first child group.
		return ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(2)).getText().toString();
	}

	static int colour(LinearLayout row) {
		// Compares the drawable currently in use by the row background, by the resource it was
		// created from.
		return shadowOf(row.getBackground().getCurrent()).getCreatedFromResId();
	}

	@Test
	public void listsTheUsersWithTheirColoursAndPicksOne() {
		twoUsers();
		ElencoUtenti list = open(ElencoUtenti.class);
		List<LinearLayout> rows = rows(list);
		assertEquals(2, rows.size());
		// The active unregistered second user comes first with the error-active colour, then the
		// registered user with the notification colour.
		assertEquals("Anna", name(rows.get(0)));
		assertEquals(R.drawable.ll_item_error_active, colour(rows.get(0)));
		assertEquals("Mario", name(rows.get(1)));
		assertEquals(R.drawable.ll_item_notification, colour(rows.get(1)));

		// Clicking the registered row makes it active user "1" and opens MainActivity. The
		// unregistered row opens Configurazione instead and switches the cloud to clinica2.
		rows.get(1).performClick();
		next(MainActivity.class);
		assertEquals("PAZ001", Utils.getPaziente(list));
		assertEquals("1", Utils.getActiveUserId(list));
		rows(open(ElencoUtenti.class)).get(0).performClick();
		assertEquals(Configurazione.class.getName(), nextIntent().getComponent().getClassName());
		assertEquals("clinica2", Utils.getCliniconline(list));
	}

	@Test
	public void spinnerFiltersByNotificationOrCloud() {
		twoUsers();
		ElencoUtenti list = open(ElencoUtenti.class);
		// The filter is the root's second child and has 4 positions. Position 1 keeps only the
		// registered user, and position 3 keeps only the clinica2 user. Each choice reopens
		// ElencoUtenti.
		Spinner filter = (Spinner) ((ViewGroup) list.findViewById(R.id.elenco_utenti_root)).getChildAt(1);
		assertEquals(4, filter.getCount());
		list.onItemSelected(filter, null, 1, 1);
		list = next(ElencoUtenti.class);
		assertEquals(1, rows(list).size());
		assertEquals("Mario", name(rows(list).get(0)));
		list.onItemSelected(filter, null, 3, 3);
		list = next(ElencoUtenti.class);
		assertEquals(1, rows(list).size());
		assertEquals("Anna", name(rows(list).get(0)));
	}

	@Test
	public void menuAndAddButtonOpenTheirScreens() {
		firstUser("Mario", "PAZ001", "clinica1");
		ElencoUtenti list = open(ElencoUtenti.class);
		ViewGroup root = list.findViewById(R.id.elenco_utenti_root);
		// The add button is the root's last child.
		Button add = (Button) root.getChildAt(root.getChildCount() - 1);
		assertEquals("Aggiungi Utente", add.getText().toString());
		add.performClick();
		assertEquals(InserimentoUtente.class.getName(), nextIntent().getComponent().getClassName());

		Menu menu = menu(list);
		list.onOptionsItemSelected(menu.findItem(R.id.aggiungi_utente));
		assertEquals(InserimentoUtente.class.getName(), nextIntent().getComponent().getClassName());
		list.onOptionsItemSelected(menu.findItem(R.id.security));
		assertEquals("utenti", next(Security.class).pre);
		list.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		assertEquals(Configurazione.class.getName(), nextIntent().getComponent().getClassName());
		// The home item, built as a RoboMenuItem, returns to MainActivity.
		list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
	}
}
