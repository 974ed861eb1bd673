/*
 * Tests editing the active user's name and code on ConfigurazioneUtente. Each accepted save
 * returns to Configurazione. A code loses its spaces and is still found on the same cloud. An
 * empty name is refused with a toast.
 */
package com.galratra.webcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigurazioneUtenteTest extends AppTestBase {

	@Test
	public void nameThenUserCodeAreSaved() {
		firstUser("Mario", "PAZ001", "clinica1");
		ConfigurazioneUtente screen = open(ConfigurazioneUtente.class);
		type(screen, R.id.editUtenteNome, "Mario Rossi");
		screen.salva_utente(null);
		next(Configurazione.class);
		assertEquals("Mario Rossi", Utils.getNome(screen));

		screen = open(ConfigurazioneUtente.class);
		assertEquals("Mario Rossi", shown(screen, R.id.editUtenteNome));
		// "PAZ 003" is saved as PAZ003, and checkUser then finds it on clinica1.
		type(screen, R.id.editUtenteCodice, "PAZ 003");
		screen.salva_utente(null);
		next(Configurazione.class);
		assertEquals("PAZ003", Utils.getPaziente(screen));
		assertEquals("1", Utils.checkUser("PAZ003", "clinica1", screen));
	}

	@Test
	public void emptyNameIsRefused() {
		firstUser("Mario", "PAZ001", "clinica1");
		ConfigurazioneUtente screen = open(ConfigurazioneUtente.class);
		type(screen, R.id.editUtenteNome, "");
		screen.salva_utente(null);
		assertEquals(text(R.string.name_not_inserted), toast());
		assertNull(nextIntent());
		// The refused save leaves the stored name unchanged.
		assertEquals("Mario", Utils.getNome(screen));
	}
}
