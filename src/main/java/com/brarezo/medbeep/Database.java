/*
 * Opens the app's SQLite store through LocalStorage, updates its schema and seeds lookup rows each
 * time an instance is built, and then serves as a small SQL gateway. The constructor creates the
 * bancuri and calendarSnooze tables and adds columns to older tables. It refills the bancuri,
 * tipMedicament and tipMedicamentUnitate rows only while they are below their row thresholds. The
 * two query overloads run raw SQL chosen by a type code and report failures as toasts, while Set
 * and Get keep name/value pairs in the storage table. The storage helper is static, so every
 * instance works through the one built most recently.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

public class Database extends Activity
{
    /**
     * Type codes for query: SELECT is the only one that returns a cursor, and the other three all
     * run the statement with execSQL.
     */
    public static int SELECT = 1;
    public static int INSERT = 2;
    public static int DELETE = 3;
    public static int UPDATE = 4;
    /**
     * This is shared by all instances and replaced by each constructor call, so query, Set and Get
     * use the helper built for the latest Database.
     */
    private static LocalStorage storage = null;
    /**
     * This context shows the error toasts in both query overloads.
     */
    Context c = null;

    Database(Context _context)
    {
        c = _context;
        storage = new LocalStorage(_context);
        // Although this handle is obtained as readable, it runs every CREATE, ALTER, DELETE and
        // INSERT statement below.
        SQLiteDatabase db = storage.getReadableDatabase();

        // IF NOT EXISTS turns both CREATE statements into no-ops once the tables exist, so the
        // constructor can run on every start.
        db.execSQL("CREATE TABLE IF NOT EXISTS bancuri(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "text TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS calendarSnooze(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "zi TEXT, " +
                "luna TEXT, " +
                "an TEXT, " +
                "idOrar INTEGER);");

        // Each column addition has its own try, so an ALTER that fails because the column already
        // exists or the table is absent does not stop the later ones; this makes the block safe to
        // rerun.
        try{db.execSQL("ALTER TABLE snooze ADD COLUMN tip TEXT");}catch (Exception e){}
        try{db.execSQL("ALTER TABLE calendarSnooze ADD COLUMN ora TEXT");}catch (Exception e){}
        try{db.execSQL("ALTER TABLE calendarSnooze ADD COLUMN minut TEXT");}catch (Exception e){}
        try{db.execSQL("ALTER TABLE calendarSnooze ADD COLUMN idOra TEXT");}catch (Exception e){}
        try{db.execSQL("ALTER TABLE calendarSnooze ADD COLUMN idMedicament TEXT");}catch (Exception e){}
        try{db.execSQL("ALTER TABLE calendarSnooze ADD COLUMN status TEXT");}catch (Exception e){}
        try{db.execSQL("ALTER TABLE snooze ADD COLUMN idCalendar INTEGER");}catch (Exception e){}
        try{db.execSQL("ALTER TABLE orarMedicatie ADD COLUMN dataSfarsit TEXT");}catch (Exception e){}
        try{db.execSQL("ALTER TABLE orarMedicatie ADD COLUMN zileSelectate TEXT");}catch (Exception e){}
        try{db.execSQL("ALTER TABLE persoane ADD COLUMN trimitSMS TEXT");}catch (Exception e){}

        // One try covers all three seeding blocks, so an exception in any of them, such as a
        // missing tipMedicament table, silently skips every block after it.
        try
        {
            // This local cursor shadows the context field c until it is closed below.
            Cursor c = db.rawQuery("SELECT * FROM bancuri", null);
            c.moveToFirst();

            // Both checks read the count taken before any insert. An empty table gets these two
            // rows and then the thirteen below, 15 in all. A table with 1 or 2 rows gets only the
            // thirteen, and one with 3 or more rows is left alone.
            if(c.getCount() < 1)
            {
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Frizerul il intreaba pe client :\n- Cum sa va tund ca sa fiti multumit ?\n- Gratis !'); ");
                db.execSQL("INSERT INTO bancuri (text) VALUES ('-Buna ziua, aveti pantaloni de camuflaj?\n-Avem dar nu-i gasim!'); ");
            }

            if(c.getCount() < 3)
            {
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Stiai ca..?  Un om obisnuit poate mirosi in jur de 50 de mii (50 000) de mirosuri distincte.'); ");
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Stiai ca..?  Uitam 90% din visele pe care le visam, imediat dupa ce ne trezim.'); ");
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Stiai ca..?  In medie o persoana are peste 1460 de vise pe an?'); ");
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Stiai ca..?  Ai nevoie de 17 muschi pentru a zambi :) si 43 pentru a te incrunta :( '); ");
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Stiai ca..?  O persoana normala este cu circa 6mm mai lunga noaptea. Corpul uman se lungeste in timpul noptii.'); ");
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Stiai ca..?  Creierul unui adult cantareste in medie 1,375 de grame?'); ");
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Stiai ca..?  Limba este singurul muschi din corp care este fixat doar la un capat.'); ");
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Stiai ca..?  Lungimea talpii (de la varful degetelor la calcai) e egala cu lungimea antebratului (de la incheietura la cot)'); ");
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Stiai ca..?  Zambetul este cea mai folosita expresie faciala. Un z\ufffdmbet poate folosi de la o pereche de 5 muschi faciali, pana la 53.'); ");
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Stiai ca..?  Daca ochii nostri ar fi o camera foto, atunci ar fi o camera de 120 de megapixeli.'); ");
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Stiai ca..?  Limba unui crocodil este imobila. Ea este atasata de cerul gurii acestui animal.'); ");
                db.execSQL("INSERT INTO bancuri (text) VALUES ('Stiai ca..?  Ochiul unui strut este mai mare decat creierul acestei pasari.'); ");

                db.execSQL("INSERT INTO bancuri (text) VALUES ('- Domnule doctor, cred ca am probleme cu ochii.\n- De ce credeti asta, domnule?\n- Pai de cand m-am casatorit nu mai vad un ban prin casa...'); ");
            }
            c.close();

            Cursor curs = db.rawQuery("SELECT * FROM tipMedicament", null);
            curs.moveToFirst();

            // With fewer than three rows, the table is wiped and refilled with the ten fixed
            // names, so a partial seed is replaced rather than topped up.
            if(curs.getCount() < 3)
            {
                db.execSQL("DELETE FROM tipMedicament");
                db.execSQL("INSERT INTO tipMedicament (nume) VALUES ('Capsule'); ");
                db.execSQL("INSERT INTO tipMedicament (nume) VALUES ('Comprimate'); ");
                db.execSQL("INSERT INTO tipMedicament (nume) VALUES ('Fiole'); ");
                db.execSQL("INSERT INTO tipMedicament (nume) VALUES ('Flacon Injectabil'); ");
                db.execSQL("INSERT INTO tipMedicament (nume) VALUES ('Plasture'); ");
                db.execSQL("INSERT INTO tipMedicament (nume) VALUES ('Sirop'); ");
                db.execSQL("INSERT INTO tipMedicament (nume) VALUES ('Solutie'); ");
                db.execSQL("INSERT INTO tipMedicament (nume) VALUES ('Spray'); ");
                db.execSQL("INSERT INTO tipMedicament (nume) VALUES ('Supozitoare'); ");
                db.execSQL("INSERT INTO tipMedicament (nume) VALUES ('Unguent'); ");
            }
            curs.close();

            Cursor cursUnitate = db.rawQuery("SELECT * FROM tipMedicamentUnitate", null);
            cursUnitate.moveToFirst();

            // The same rule applies here: fewer than three rows means delete everything and insert
            // the 19 pairs, whose numeMedicament values repeat the names seeded into tipMedicament
            // above.
            if(cursUnitate.getCount() < 3)
            {
                db.execSQL("DELETE FROM tipMedicamentUnitate");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Capsule', 'capsule'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Comprimate','comprimate'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Fiole', 'fiole'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Fiole', 'ml.'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Fiole', 'unitati'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Flacon Injectabil', 'flac. inj.'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Flacon Injectabil', 'ml.'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Flacon Injectabil', 'unitati'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Plasture', 'plasturi'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Sirop', 'masuri'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Sirop', 'unitati'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Sirop', 'ml.'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Solutie', 'masuri'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Solutie', 'aplicatii'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Solutie', 'picaturi'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Solutie', 'ml.'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Spray', 'pufuri'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Supozitoare', 'supozit.'); ");
                db.execSQL("INSERT INTO tipMedicamentUnitate (numeMedicament, nume) VALUES ('Unguent', 'aplicatii'); ");
            }
            cursUnitate.close();
        }
        catch(Exception xx){}
    }

    /**
     * SELECT returns an open cursor that the caller must close, and the other codes return null.
     * Any exception is shown as a long toast and also yields null, while an unknown code runs
     * nothing and returns null.
     */
    public Cursor query(String SQL, int type)
    {
        Cursor cursor = null;
        SQLiteDatabase sdb = storage.getReadableDatabase();
        try
        {
            if(type == SELECT)
            {
                assert sdb != null;
                cursor = sdb.rawQuery(SQL, null);
            }
            if(type == INSERT)
                sdb.execSQL(SQL);
            if(type == DELETE)
                sdb.execSQL(SQL);
            if(type == UPDATE)
                sdb.execSQL(SQL);
        }
        catch(Exception x)
        {
            Toast.makeText(c,x.toString(),Toast.LENGTH_LONG).show();
        }

        return cursor;
    }

    /**
     * Like query(SQL, type), with args bound in order to the ? placeholders of SQL.
     */
    public Cursor query(String SQL, int type, String... args)
    {
        Cursor cursor = null;
        SQLiteDatabase sdb = storage.getReadableDatabase();
        try
        {
            // Every code other than SELECT goes to execSQL with the bound args, so an unknown code
            // still executes here, unlike in the two-argument overload. A call with no args
            // resolves to the two-argument overload, because Java prefers the fixed-arity match.
            if(type == SELECT)
                cursor = sdb.rawQuery(SQL, args);
            else
                sdb.execSQL(SQL, args);
        }
        catch(Exception x)
        {
            Toast.makeText(c,x.toString(),Toast.LENGTH_LONG).show();
        }

        return cursor;
    }

    /**
     * This is an upsert on the storage table: it updates first and inserts only when no row
     * matched. Every row carrying that name is updated, and the insert is not caught, so its
     * failure reaches the caller.
     */
    public void Set(String name, String value)
    {
        int rows;
        SQLiteDatabase db = storage.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);

        rows = db.update("storage", values, "name=?", new String[] {String.valueOf(name)}); //updates existing record
        if(rows == 0)
        {
            db.insertOrThrow("storage", null, values); //creates a new one
        }
    }

    /**
     * Returns "" when no row matches or on any error. Column 0 is id and column 2 is value.
     */
    public String Get(String name)
    {
        String result = "";
        try
        {
            String[] columns = new String[] {"id","name","value" };
            SQLiteDatabase db = storage.getReadableDatabase();
            db.compileStatement("");
            // Only the first matching row is read, and isNull(0) makes a row without an id count
            // as no match.
            Cursor c = db.query("storage", columns, "name=?", new String[] {String.valueOf(name)}, null, null, null);

            if(c.moveToFirst() && !c.isNull(0))
                result = c.getString(2);
            c.close();
        }
        catch (Exception x)
        {
            result = "";
        }
        return result;
    }
}
