package com.galratra.webcom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;

public class ElencoUtenti extends Activity implements AdapterView.OnItemSelectedListener {

	public Activity activity = this;
	public String option = "";			//OPZIONE USATA PER RIPRISTINARE LA PAGINA CON LA STESSA SELEZIONE
	public String id_active_user;		//ID UTENTE ATTIVO
	public int pos;					//POSIZIONE CORRISPONDENTE ALLA SELEZIONE
	public String sql_option = "";		//OPZIONE SQL
	public DatabaseUtenti db, db1;
	public Cursor cursor, cursor1;
	public String y = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elenco_utenti);
		//GESTIONE DISPOSITIVO
		if(Utils.getRealHeight(this) < 1024 && Utils.getRealWidth(this) < 1024 ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		y = ((MyApplication) this.getApplication()).getY();
		//SE IL PIN E' NULLO REINDIRIZZO ALLA PAGINA 
		if(((MyApplication) this.getApplication()).getPin() == null ){
			startActivity(new Intent(activity,InsertPinM.class));
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
		//SE L'ID DELL'UTENTE ATTIVO NON CORRISPONDE ALL'ID DI SESSIONE MOSTRO UN MESSAGGIO DI ERRORE 
		if(!(com.galratra.webcom.Utils.getActiveUserId(this)).equals(Utils.getIdSession(this))){
			Toast.makeText(this, getResources().getString(R.string.userid_inconsistent), Toast.LENGTH_LONG).show();
		}
		//MOSTRO LA FRECCIA INDIETRO
		getActionBar().setDisplayHomeAsUpEnabled(true);
		//SALVO (QUELLO ATTIVO)
		Utils.saveUser(Utils.getActiveUserId(activity),activity);
		//OGGETTI ACTIVITY
		final LinearLayout ll_elenco_utenti = (LinearLayout) findViewById(R.id.elenco_utenti_root);
		//AGGIUNGO LA COMBO BOX
		Spinner spinner = new Spinner(this);
		LayoutParams params_spinner = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		params_spinner.setMargins(0, 0, 0, 20);
		spinner.setLayoutParams(params_spinner);
		//AGGIUNGO LE OPZIONI ALLO SPINNER
		String[] servers = Utils.getCloudServersPlus(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,servers);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//SETTO LO SPINNER
		spinner.setAdapter(adapter);
		//SE LE SELEZIONI E' NULLA SELEZIONO I PRIMI ELEMENTI ALTRIMENTI MANTENGO SELEZIONATA L'OPZIONE PRECEDENTE
		if(getIntent().getStringExtra("pos") == null){
			spinner.setSelection(0, false);
			option = spinner.getItemAtPosition(0).toString();
		}else{
			spinner.setSelection(Integer.valueOf(getIntent().getStringExtra("pos")), false);
			option = spinner.getItemAtPosition(Integer.valueOf(getIntent().getStringExtra("pos"))).toString();
		}
		spinner.setOnItemSelectedListener(this);
		ll_elenco_utenti.addView(spinner);
		//DEFINISCO LA QUERY PER OTTENERE GLI ELEMENTI CON O SENZA NOTIFICA
		if (option.equals(getResources().getString(R.string.show_all_cloud_servers)))
			sql_option = null;
		else if (option.equals(getResources().getString(R.string.show_cloud_servers_with_notifications)))
			sql_option = "notification= 1 or notification = -1";
		else if (option.equals(""))
			sql_option = null;
		else 
			sql_option = "server = " + DatabaseUtils.sqlEscapeString(option);

		//USO UN THREAD ASINCRONO PER OTTENERE IL CURSOR DELLA QUERY SUL DATABASE
		AsyncTask<Void, Void, Cursor> getUsersFromDb = new AsyncTask<Void, Void, Cursor>(){

			@Override
			protected Cursor doInBackground(Void... nada) {

				db = new DatabaseUtenti(activity);
				db.open();
				return db.getAllUsers(sql_option);

			}

		}.execute();

		//OTTENGO IL CURSOR DA GET FROM DB PER POTERLO SCORRERE
		try {
			cursor = getUsersFromDb.get();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			e1.printStackTrace();
		}
		//SCORRO IL RISULTATO DELLA QUERY
		try{
			cursor.moveToFirst();
			int contatore = cursor.getCount();

			for(int i=0;i<contatore;i++){

				int id_index = cursor.getColumnIndex("_id");
				int nome_index = cursor.getColumnIndex("nome");
				int cod_cliente_index = cursor.getColumnIndex("codice");
				int server_index = cursor.getColumnIndex("server");
				int keycode_index = cursor.getColumnIndex("keycode");
				int keypass_index = cursor.getColumnIndex("keypass");
				int registered_index = cursor.getColumnIndex("registered");
				int active_index = cursor.getColumnIndex("active");
				//COMPONGO I VALORI IN MODO CHE SIANO VALIDI PER LE FUNZIONI
				final String id = cursor.getString(id_index);
				final String nome = cursor.getString(nome_index);
				final String cod_cliente = cursor.getString(cod_cliente_index);
				final String server = cursor.getString(server_index);
				cursor.getString(keycode_index);
				cursor.getString(keypass_index);
				final String registered = cursor.getString(registered_index);
				final String active = cursor.getString(active_index);
				//CREO IL LINEAR LAYOUT PER CONTENERE LE COSE DA MOSTRARE
				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setClickable(true);
				ll.setGravity(Gravity.CENTER_VERTICAL);
				//STILO DEL LAYOUT, COSI DA ESSERE UNA LISTVIEW
				StateListDrawable ll_style = new StateListDrawable();
				ll_style.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.ll_item_pressed));
				ll.setBackgroundDrawable(ll_style);

				//EVENTO ONCLICK DEL LINEAR LAYOUT
				ll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						id_active_user = Utils.getActiveUserId(activity);
						Utils.saveUser(id_active_user, activity);
						Utils.setNoActiveAllUsers(activity);
						//SETTO L'UTENTE ATTIVO
						Utils.loadUser(id, activity);

						//SE REGISTRATO VADO ALLA HOME, ALTRIMENTI ALLA CONFIGURAZIONE
						if(registered.equals("1")){
							Intent i = new Intent(getApplicationContext(),MainActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
						}else{
							Intent i = new Intent(getApplicationContext(),Configurazione.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
						}

					}
				});
				//SPECIFICO LA SIZE E I MARGINI DEL LAYOUT PER LE SCRITTE
				LinearLayout ll_text = new LinearLayout(this);
				LayoutParams params_ll_text = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				params_ll_text.setMargins(10, 0, 0, 0);
				ll_text.setLayoutParams(params_ll_text);
				ll_text.setOrientation(LinearLayout.VERTICAL);
				//LAYOUT PER LE ICONE
				LinearLayout ll_img = new LinearLayout(this);
				LayoutParams params_ll_icon = new LayoutParams(0,LayoutParams.WRAP_CONTENT,0.4f);
				ll_img.setLayoutParams(params_ll_icon);
				ll_img.setOrientation(LinearLayout.HORIZONTAL);
				ll_img.setGravity(Gravity.RIGHT);
				//AGGIUNGO IL LAYOUT PER LE SCRITTE
				ll.addView(ll_text);
				//SERVER
				TextView text_server = new TextView(this);
				LayoutParams params_server = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				params_server.setMargins(0,5,0,0);
				text_server.setLayoutParams(params_server);
				text_server.setTextSize(20);
				text_server.setText(server);
				//AGGIUNGO AL LAYOUT PER LE SCRITTE
				ll_text.addView(text_server);
				//COD CLIENTE
				TextView text_cod_cliente = new TextView(this);
				text_cod_cliente.setTextSize(20);
				text_cod_cliente.setText(cod_cliente);
				LayoutParams params_cod = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				params_cod.setMargins(0,5,0,0);
				text_cod_cliente.setLayoutParams(params_cod);
				//NOME
				TextView text_nome = new TextView(this);
				text_nome.setTextSize(25);
				text_nome.setText(nome);
				LayoutParams params_nome = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				params_nome.setMargins(0,5,0,5);
				text_nome.setLayoutParams(params_nome);
				//AGGIUNGO AL LAYOUT PER LE SCRITTE
				ll_text.addView(text_cod_cliente);
				ll_text.addView(text_nome);
				//AGGIUSTO STILE ATTIVO, REGISTRATO E SENZA NOTIFICA
				if(active.equals("1") && registered.equals("1") && Utils.checkNotification(id, this).equals("0")){
					StateListDrawable ll_style_active = new StateListDrawable();
					ll_style_active.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.ll_item_pressed_active));
					ll_style_active.addState(new int[] {android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.ll_item_active));
					ll.setBackgroundDrawable(ll_style_active);
				}//AGGIUSTO STILO NON ATTIVO E NON REGISTRATO
				else if(!(active.equals("1")) && registered.equals("0")){
					StateListDrawable ll_style_active = new StateListDrawable();
					ll_style_active.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.ll_item_pressed_error));
					ll_style_active.addState(new int[] {android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.ll_item_error));
					ll.setBackgroundDrawable(ll_style_active);
				}//AGGIUSTO STILO ATTIVO E NON REGISTRATO
				else if(active.equals("1") && registered.equals("0")){
					StateListDrawable ll_style_active = new StateListDrawable();
					ll_style_active.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.ll_item_pressed_error_active));
					ll_style_active.addState(new int[] {android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.ll_item_error_active));
					ll.setBackgroundDrawable(ll_style_active);
				}
				else if(!(active.equals("1")) && registered.equals("1") && Utils.checkNotification(id, this).equals("1")){
					StateListDrawable ll_style_active = new StateListDrawable();
					ll_style_active.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.ll_item_notification_pressed));
					ll_style_active.addState(new int[] {android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.ll_item_notification));
					ll.setBackgroundDrawable(ll_style_active);
				}
				else if(active.equals("1")  && registered.equals("1") && Utils.checkNotification(id, this).equals("1")){
					StateListDrawable ll_style_active = new StateListDrawable();
					ll_style_active.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.ll_item_notification_pressed_active));
					ll_style_active.addState(new int[] {android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.ll_item_notification_active));
					ll.setBackgroundDrawable(ll_style_active);
				}
				else if(!(active.equals("1")) && registered.equals("1") && Utils.checkNotification(id, this).equals("-1")){
					StateListDrawable ll_style_active = new StateListDrawable();
					ll_style_active.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.ll_item_pressed_error));
					ll_style_active.addState(new int[] {android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.ll_item_error));
					ll.setBackgroundDrawable(ll_style_active);
				}
				else if(active.equals("1")  && registered.equals("1") && Utils.checkNotification(id, this).equals("-1")){
					StateListDrawable ll_style_active = new StateListDrawable();
					ll_style_active.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.ll_item_pressed_error_active));
					ll_style_active.addState(new int[] {android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.ll_item_error_active));
					ll.setBackgroundDrawable(ll_style_active);
				}
				//AGGIUNGO IL LAYOUT PER LA LISTVIEW
				ll_elenco_utenti.addView(ll);
				//SEPARATORE
				ImageView separatore = new ImageView(this);
				separatore.setBackgroundColor(getApplication().getResources().getColor(R.color.blue_dark));
				LayoutParams params_sep = new LayoutParams(LayoutParams.MATCH_PARENT,1);
				params_sep.setMargins(0,15,0,15);
				separatore.setLayoutParams(params_sep);
				//AGGIUNGO IL SEPARATORE ALLA LISTA
				ll_elenco_utenti.addView(separatore);
				//PROSSIMO RECORD
				cursor.moveToNext();

			}

		}catch(Exception e){
			e.printStackTrace();
		}
		//PULSANTE AGGIUNGI UTENTE
		final Button btn_aggiungi_utente = new Button(this);
		btn_aggiungi_utente.setText("Aggiungi Utente");
		//SPECIFICO I MARGINI DEL BOTTONE
		LayoutParams params_btn = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params_btn.setMargins(0,20,0,0);
		//AGGIONGO STILE AL PULSANTE
		btn_aggiungi_utente.setBackgroundResource(R.drawable.custom_button);
		//AGGIUSTO LA POSIZIONE
		btn_aggiungi_utente.setLayoutParams(params_btn);
		//AGGIUSTO IL COLORE
		btn_aggiungi_utente.setTextColor(getApplication().getResources().getColor(R.color.white));
		//AGGIUNGO IL ONLCICK
		btn_aggiungi_utente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(activity,InserimentoUtente.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

			}
		});
		ll_elenco_utenti.addView(btn_aggiungi_utente);
		
		cursor.close();
		db.close();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.elenco_utenti, menu);
		return true;
	}
	//AGGIUGNGI UTENTE
	public void inserimentoUtente(View v){

		Intent i = new Intent(this,InserimentoUtente.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		//OTTENGO LA POSIZIONE DELLO SPINNER E LA SALVO
		this.option = parent.getItemAtPosition(pos).toString();
		//DISTRUGGO L'ATTIVITA ATTUALE
		this.finish();
		//CREO UN NUOVA ACTIVITY
		Intent i = new Intent(this,ElencoUtenti.class);
		//AGGIUNGO AL NUOVO INTENT LA LISTA
		i.putExtra("pos", String.valueOf(pos));
		i.putExtra("option", this.option);
		//STARTO LA NUOVA ACTIVITY
		startActivity(i);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	@Override 
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent settings = new Intent(this, Configurazione.class);
			settings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(settings);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		case R.id.aggiungi_utente:
			Intent users = new Intent(this, InserimentoUtente.class);
			users.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(users);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
		case R.id.security:
			Intent security = new Intent(this, Security.class);
			security.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			security.putExtra("pre", "utenti");
			startActivity(security);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			return true;
			case android.R.id.home:
				Intent i = new Intent(this, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	//BLOCCO IL TASTO INDIETRO
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		return keyCode == KeyEvent.KEYCODE_BACK;

	}

}
