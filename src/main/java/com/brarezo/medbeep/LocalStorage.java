/*
 * Defines the app's SQLite schema: on the first open of the database file it creates every table
 * the screens query, and when the schema version is raised it drops all of them and builds them
 * again. Tables refer to each other only through plain integer or text columns with no foreign
 * keys. Removing a reminder or person therefore leaves dependent rows in place unless the caller
 * deletes them too, as the person-delete handlers do, child tables first.
 */
package com.brarezo.medbeep;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalStorage extends SQLiteOpenHelper {
	
	/**
	 * File name of the database; changing it makes the helper open a separate, empty database
	 * instead of the existing one.
	 */
	private static final String MYDATABASE = "reminder_db1";
	/**
	 * Kept inside the database file; raising it above the stored value makes SQLiteOpenHelper call
	 * onUpgrade on the next open, which here erases all data.
	 */
	private static final int VERSION = 1;

	public LocalStorage(Context c) {
		super(c, MYDATABASE, null, VERSION);
	}

	/**
	 * Called by SQLiteOpenHelper only when the database file does not exist yet, so changes to
	 * these statements reach existing installs only through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("CREATE TABLE storage(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT);");
		
		// numePersoana ties a reminder to its person by name text, not by id; the person-delete
		// code selects reminders whose numePersoana equals the person's nume.
		db.execSQL("CREATE TABLE reminder(id INTEGER PRIMARY KEY AUTOINCREMENT, idUtilizator INTEGER, numeMedicament TEXT, idMedicament INTEGER, tipMedicament TEXT, administrare TEXT, dozaDisponibila INTEGER, dozaMinima INTEGER, zileRecomandate INTEGER, poza TEXT, voce TEXT, modAdministrare TEXT, recomandare TEXT, numePersoana TEXT, idMedic INTEGER, nota TEXT, unitateMasura TEXT);");
		
		db.execSQL("CREATE TABLE persoane(id INTEGER PRIMARY KEY AUTOINCREMENT, nume TEXT, dataNasterii TEXT, poza TEXT, telefon TEXT);");
		
		db.execSQL("CREATE TABLE medici(id INTEGER PRIMARY KEY AUTOINCREMENT, nume TEXT, specialitate TEXT, adresa TEXT, telefonContact TEXT, telefonProgramari TEXT);");
		
		db.execSQL("CREATE TABLE snoozeAnuntat(id INTEGER PRIMARY KEY AUTOINCREMENT, idSnooze INTEGER);");
		
		// Coloane Orar
		db.execSQL("CREATE TABLE orarMedicatie(id INTEGER PRIMARY KEY AUTOINCREMENT, idReminder INTEGER, ora TEXT, minut TEXT, dozaj TEXT, dataInceput TEXT, luna TEXT, zi TEXT, an TEXT, durata INTEGER, tip TEXT, repeta INTEGER);");
		
		db.execSQL("CREATE TABLE oreOrar(id INTEGER PRIMARY KEY AUTOINCREMENT, idOrar INTEGER, ora TEXT, minut TEXT, dozaj TEXT);");
		
		// Coloane anuntat
		
		db.execSQL("CREATE TABLE anuntat(id INTEGER PRIMARY KEY AUTOINCREMENT,  idOra INTEGER, data TEXT);");
						   
		// Coloane snooze
		db.execSQL("CREATE TABLE snooze(id INTEGER PRIMARY KEY AUTOINCREMENT,  idMedicament INTEGER, zi INTEGER, luna INTEGER, an INTEGER, ora INTEGER, minut INTEGER, idOra INTEGER);");		
		
		// Coloane anulat
		db.execSQL("CREATE TABLE anulat(id INTEGER PRIMARY KEY AUTOINCREMENT,  idMedicament INTEGER, zi INTEGER, luna INTEGER, an INTEGER, ora INTEGER, minut INTEGER);");
		
		// Coloane luat
		db.execSQL("CREATE TABLE luat(id INTEGER PRIMARY KEY AUTOINCREMENT,  idMedicament INTEGER, zi INTEGER, luna INTEGER, an INTEGER, ora INTEGER, minut INTEGER);");					   
	
		
		
		// Coloane orarTerminat
		db.execSQL("CREATE TABLE orarTerminat(id INTEGER PRIMARY KEY AUTOINCREMENT,  idOrar INTEGER);");		
	
		// Coloane prenotificare
		db.execSQL("CREATE TABLE prenotificare(id INTEGER PRIMARY KEY AUTOINCREMENT, idMedicament INTEGER, text TEXT, minute INTEGER);");
		
		// Coloane fisa pacient
		db.execSQL("CREATE TABLE fisaPacient(id INTEGER PRIMARY KEY AUTOINCREMENT, idMedicament INTEGER,  ora INTEGER, minut INTEGER, zi INTEGER, luna INTEGER, an INTEGER, " +
				"comentariu TEXT, text TEXT);");
		
		// tip medicament (ex. Pastila, inhalator)
		db.execSQL("CREATE TABLE tipMedicament(id INTEGER PRIMARY KEY AUTOINCREMENT, nume TEXT, numeScurt TEXT);");
		
		// pastila - unitate
		db.execSQL("CREATE TABLE tipMedicamentUnitate(id INTEGER PRIMARY KEY AUTOINCREMENT, numeMedicament TEXT, nume TEXT, numeScurt TEXT);");
		
	}

	/**
	 * Ignores oldVersion and newVersion: every table is dropped and recreated empty, so any
	 * upgrade loses all reminders, people and history.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		db.execSQL("DROP TABLE IF EXISTS storage");
		db.execSQL("DROP TABLE IF EXISTS reminder");
		db.execSQL("DROP TABLE IF EXISTS medici");
		db.execSQL("DROP TABLE IF EXISTS persoane");
		db.execSQL("DROP TABLE IF EXISTS orarMedicatie");
		db.execSQL("DROP TABLE IF EXISTS snoozeAnuntat");
		db.execSQL("DROP TABLE IF EXISTS oreOrar");
		db.execSQL("DROP TABLE IF EXISTS anuntat");
		db.execSQL("DROP TABLE IF EXISTS snooze");
		db.execSQL("DROP TABLE IF EXISTS anulat");
		db.execSQL("DROP TABLE IF EXISTS luat");
		db.execSQL("DROP TABLE IF EXISTS orarTerminat");
		db.execSQL("DROP TABLE IF EXISTS prenotificare");
		db.execSQL("DROP TABLE IF EXISTS fisaPacient");
		db.execSQL("DROP TABLE IF EXISTS tipMedicament");
		db.execSQL("DROP TABLE IF EXISTS tipMedicamentUnitate");
		
		// Rebuilds the schema after the drops; a table created in onCreate but left out of the
		// drop list would make this fail because the table already exists.
		onCreate(db);
	}

}
