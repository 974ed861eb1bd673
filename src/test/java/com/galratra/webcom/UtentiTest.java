/*
 * Tests adding and deleting users. add() fills InserimentoUtente and saves. A new user becomes the
 * active one with its cloud's database, and empty or already-used code and cloud pairs are
 * refused. Deleting the active user falls back to user 1, the only user cannot be deleted, and
 * users are looked up by code and cloud.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;

/** Adding and deleting users: InserimentoUtente and ConfermaRimozioneUtente. */
public class UtentiTest extends AppTestBase {

	static void add(InserimentoUtente form, String name, String userCode, String cloud) {
		fillUser(form, name, userCode, cloud);
		form.salva_utente(null);
	}

	@Test
	public void addedUserBecomesTheActiveOne() {
		firstUser("Mario", "PAZ001", "clinica1");
		InserimentoUtente form = open(InserimentoUtente.class);
		// The second user gets id 2, becomes the active user and the session id, and the database
		// follows its cloud: db_clinica2.
		add(form, "Anna", "PAZ100", "clinica2");
		next(Configurazione.class);
		assertEquals(2, Utils.countUsers(form));
		assertEquals("2", Utils.getActiveUserId(form));
		assertEquals("2", Utils.getIdSession(form));
		assertEquals("Anna", Utils.getNome(form));
		assertEquals("db_clinica2", Utils.getDatabase(form));
	}

	@Test
	public void emptyOrUsedCodesAreRefused() {
		firstUser("Mario", "PAZ001", "clinica1");
		InserimentoUtente form = open(InserimentoUtente.class);
		// An empty code is refused first. Then PAZ001 on clinica1, already taken by the first
		// user, is refused, so no screen opens and the count stays 1.
		add(form, "Anna", "", "clinica1");
		assertEquals(text(R.string.user_code_not_inserted), toast());
		add(form, "Anna", "PAZ001", "clinica1");
		assertEquals(text(R.string.user_code_cloud_already_used), toast());
		assertNull(nextIntent());
		assertEquals(1, Utils.countUsers(form));
	}

	@Test
	public void deletingTheActiveUserLoadsTheFirstOne() {
		firstUser("Mario", "PAZ001", "clinica1");
		add(open(InserimentoUtente.class), "Anna", "PAZ100", "clinica2");
		nextIntent();
		ConfermaRimozioneUtente screen = open(ConfermaRimozioneUtente.class);
		assertEquals("Anna", shown(screen, R.id.nome_conferma_rimozione_utente));
		assertEquals("PAZ100", shown(screen, R.id.tv_user_code_ru_value));
		// Deleting the active second user returns to ElencoUtenti with user 1 loaded as active.
		screen.eliminaUtente(null);
		next(ElencoUtenti.class);
		assertEquals(1, Utils.countUsers(screen));
		assertEquals("1", Utils.getActiveUserId(screen));
		assertEquals("Mario", Utils.getNome(screen));
	}

	@Test
	public void theLastUserCannotBeDeleted() {
		firstUser("Mario", "PAZ001", "clinica1");
		ConfermaRimozioneUtente screen = open(ConfermaRimozioneUtente.class);
		// With one user, the message replaces the question, the yes and no buttons are hidden, and
		// back leads to Configurazione.
		assertEquals(text(R.string.can_not_delete_the_last_user), shown(screen, R.id.conferma_rimozione_utente));
		assertEquals(View.GONE, screen.findViewById(R.id.si).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.no).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.back).getVisibility());
		screen.back(null);
		next(Configurazione.class);
	}

	@Test
	public void userIsFoundByItsCodeAndCloud() {
		Configurazione settings = firstUser("Mario", "PAZ001", "clinica1");
		assertEquals(Utils.getActiveUserId(settings), Utils.getUserId("PAZ001", "clinica1", settings));
	}
}
