/*
 * Runs three once-a-second timers against the local database to turn medication schedules into
 * reminders. One task expands schedules (orarMedicatie with their times in oreOrar) into dated
 * calendarSnooze rows. A second picks the calendarSnooze rows now due and either texts the person
 * or queues three snooze rows, recording each row it reads in anuntat. A third posts a
 * notification for a due snooze row and records it in snoozeAnuntat. The tasks share the db helper
 * and preferences set in onCreate, and onDestroy cancels the timers.
 */
package com.brarezo.medbeep;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundNotification extends Service{

		
	 /**
	  * Holds the application context at first, then is replaced by the service itself at the end
	  * of onCreate.
	  */
	 Context cont;
	/**
	 * Each timer drives one task. They are kept in fields so onDestroy can cancel them.
	 */
	Timer timer ,snooze, generate;
	/**
	 * Shared by every timer task. Each java.util.Timer runs its tasks on its own thread, so this
	 * helper is used from three threads.
	 */
	Database db;
	SharedPreferences preferences;
	
	
	
	 /**
	  * Returning null means the service can only be started, not bound.
	  */
	 @Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }
	      
	 
	 @Override
	    public void onCreate()
	    {	
		// Created before any timer is scheduled, because every task queries it on its first run.
		db= new Database(getApplicationContext());
		 
		 cont=getApplicationContext();
		 
		
	    	
	    	// Each timer is created and scheduled in its own try, so a failure for one does not
	    	// stop the others from being scheduled. Errors are swallowed.
	    	try{
	    		
	    	     snooze= new Timer("Snooze");
	    	     // The first run comes after one second, then the task repeats every second.
	    	     snooze.schedule(snoozeTask, 1000, 1000);  
	    	}catch(Exception e){}
	    	
	    	try{
	    		generate= new Timer("generateSnoozes");
	    		generate.schedule(generateSnoozes, 1000, 1000);
	    		
	    	}catch(Exception e){}
	    	
	    	try{
	    		timer= new Timer("updateDates");
	    		timer.schedule(updateDates, 1000, 1000);
	    	}catch(Exception e){}
	    	
	    	
	    		
	    	// Read by snoozeTask on each run. It is assigned after the timers are scheduled, and
	    	// their first runs come one second later.
	    	preferences= PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
	    	
	    	cont=this;

	     }
	    
	   
	    /**
	     * Once a second this finds today's calendarSnooze rows whose time of day is not later
	     * than now and that are not yet in anuntat. Recipients who want SMS get a text. For
	     * everyone else, three snooze rows are queued.
	     */
	    private	TimerTask generateSnoozes=new TimerTask(){

			@Override
			public void run() {
			
				// Calendar.MONTH is zero-based, so luna values compared here are zero-based too,
				// matching how updateDates writes them.
				Calendar cal = Calendar.getInstance();
		    	
		    	// Time of day is compared in minutes since midnight: a row for 8:30 gives 510 and
		    	// becomes due once now reaches 510. The anuntat check keeps a row from being
		    	// handled again on later runs. Columns are read by index below: 0 id, 4 ora, 5
		    	// minut, 7 idOra, 8 idMedicament.
		    	Cursor c= db.query("SELECT c.id, c.zi, c.luna, c.an, c.ora, c.minut, c.idOrar, " +
		    			"c.idOra, c.idMedicament, r.nota, r.recomandare, r.modAdministrare, r.unitateMasura, " +
		    			"r.numePersoana, r.numeMedicament, p.telefon, p.trimitSMS  FROM calendarSnooze AS c " +
		    			"INNER JOIN reminder AS r ON r.id = c.idMedicament " +
		    			"INNER JOIN persoane AS p ON p.nume = r.numePersoana  WHERE c.zi = '"+cal.get(Calendar.DATE)+"' " +
		    			"AND c.luna = '"+cal.get(Calendar.MONTH)+"' " +
		    			"AND c.an = '"+cal.get(Calendar.YEAR)+"' " +
		    			"AND CAST(c.ora AS INTEGER) * 60 + CAST(c.minut AS INTEGER) <= "+(cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE))+" " +
		    			"AND c.id NOT IN (SELECT data FROM anuntat)  "
		    			, Database.SELECT );

		    	try{
		    			    						    		
		    			while(c.moveToNext()){
		    				
		    				String idOra=c.getString(7);
		    				
		    				// trimitSMS is stored as text. parseBoolean is true only for "true" in
		    				// any letter case, so any other value, including null, takes the
		    				// snooze branch.
		    				if(Boolean.parseBoolean(c.getString(c.getColumnIndex("trimitSMS"))))
		    				{
		    					
		    					Cursor ora= db.query("SELECT dozaj FROM oreOrar WHERE id = '"+c.getString(7)+"' ", Database.SELECT);
		    					
		    					// When the time row has no dose, no text is sent, but the calendar
		    					// row is still recorded in anuntat below.
		    					ora.moveToFirst();
		    					
		    					if( ora.getCount() >0)
		    					{
		    					
		    					// A dozaj of 2 with unit mg gives "2 mg".
		    					String cantitate=ora.getString(0)+" "+c.getString(c.getColumnIndex("unitateMasura"));
		    					
		    					String orarText =String.format(getResources().getString(R.string.format_ora), (c.getInt(4) ), (c.getInt(5)));
		    					
		    					String textSMS =c.getString(c.getColumnIndex("numePersoana"))+", ai de luat "+c.getString(c.getColumnIndex("numeMedicament"))+" "
		    					+cantitate+" de la ora "+orarText+", "+
		    					c.getString(c.getColumnIndex("modAdministrare"))+", "+
		    					c.getString(c.getColumnIndex("recomandare"))+", Nota: "+
		    					c.getString(c.getColumnIndex("nota"));

		    					// The "SMS sent" notice is posted only when sendSMS reports
		    					// success.
		    					if(sendSMS(c.getString(c.getColumnIndex("telefon")), textSMS))
		    					SMSTrimis("SMS trimis catre "+c.getString(c.getColumnIndex("numePersoana")),"Apasa aici pentru a nu mai fi anuntat", "1");
		    					
		    					
		    					}
		    					ora.close();
		    					
		    				}
		    				else{
		    					
		    				// Snooze times start from the moment the row is handled, not from its
		    				// scheduled time. A row handled at 8:47 gets snoozes at 8:47, 8:57 and
		    				// 9:17.
		    				cal=Calendar.getInstance();
		    				
		    				
		    				
		    				db.query("INSERT INTO snooze " +
		    					"(idMedicament, zi, luna, an, ora, minut, idOra, tip, idCalendar) " +
		    					"VALUES " +
		    					"('"+c.getString(8)+"', '"+cal.get(Calendar.DATE)+"', '"+cal.get(Calendar.MONTH)+"', '"+cal.get(Calendar.YEAR)+"', " +
		    							"'"+(cal.get(Calendar.HOUR_OF_DAY)  )+"', '"+(cal.get(Calendar.MINUTE) )+"', '"+idOra+"', '1', '"+c.getString(0)+"') " ,
		    					Database.INSERT );
		    					
		    					
		    					// Calendar.add carries over hour and day boundaries. 23:55 plus 10
		    					// minutes gives 0:05, with zi, luna and an taken from the next
		    					// day.
		    					cal.add(Calendar.MINUTE, 10);
		    					
		    					db.query("INSERT INTO snooze " +
		    							"(idMedicament, zi, luna, an, ora, minut, idOra, tip, idCalendar) " +
		    							"VALUES " +
		    							"('"+c.getString(8)+"', '"+cal.get(Calendar.DATE)+"', '"+cal.get(Calendar.MONTH)+"', '"+cal.get(Calendar.YEAR)+"', " +
		    							"'"+cal.get(Calendar.HOUR_OF_DAY)+"', '"+cal.get(Calendar.MINUTE)+"', '"+idOra+"', '2', '"+c.getString(0)+"') " ,
		    							Database.INSERT );
		    							
		    							// This adds 20 minutes to the previous time, so the third
		    							// snooze is 30 minutes after the first. The tip values 1,
		    							// 2 and 3 mark the three snoozes, and snoozeTask keeps
		    							// only tip 1 rows after firing them.
		    							cal.add(Calendar.MINUTE, 20);
		    							
		    					db.query("INSERT INTO snooze " +
		    									"(idMedicament, zi, luna, an, ora, minut, idOra, tip, idCalendar) " +
		    									"VALUES" +
		    									" ('"+c.getString(8)+"', '"+cal.get(Calendar.DATE)+"', " +
		    									"'"+cal.get(Calendar.MONTH)+"', '"+cal.get(Calendar.YEAR)+"', " +
		    									"'"+(cal.get(Calendar.HOUR_OF_DAY)  )+"', " +
		    									"'"+(cal.get(Calendar.MINUTE) )+"', '"+idOra+"', '3', '"+c.getString(0)+"') " 
		    									, Database.INSERT );
		    									
		    				}
		    				
		    					
		    					// Recorded in both branches, whatever the SMS outcome, so each
		    					// calendarSnooze row is processed by this task once.
		    					db.query("INSERT INTO anuntat (data) VALUES ('"+c.getString(0)+"')", Database.INSERT);
		    					
		    			}
		    			
		    			c.close();
		    			
		    			
				}catch(Exception e){}
	    	
			}
	    	
	    };
	    
	    /**
	     * Expands every schedule that has no calendar rows yet into one calendarSnooze row per
	     * dose time per dose day.
	     */
	    private	TimerTask updateDates=new TimerTask(){

			@Override
			public void run() {
				
				try{
				
				
				// A schedule is skipped once any calendarSnooze row references it, so each
				// schedule is expanded in a single pass.
				Cursor c= db.query("SELECT zi, luna, an, durata, id, tip, repeta, idReminder FROM orarMedicatie AS om " +
						"WHERE id NOT IN (SELECT idOrar FROM calendarSnooze WHERE idMedicament = om.idReminder)  ", Database.SELECT);
			
				// Calendar rows without a time are removed on every run, before the new rows are
				// inserted.
				db.query("DELETE FROM calendarSnooze WHERE ora IS NULL ", Database.DELETE);
				
					while(c.moveToNext()){
						
						Calendar cal=Calendar.getInstance();
						
						// durata is the remaining length in days. repeta is the step: days for tip
						// 0, weeks for tip 1.
						int durata=c.getInt(3);
						int tip=c.getInt(5);
						int repeta=c.getInt(6);
						
						// Only the date is taken from the row. The time of day stays at now, which
						// does not matter because only the date fields are read.
						cal.set(Calendar.DATE, c.getInt(0));
						cal.set(Calendar.MONTH, c.getInt(1));
						cal.set(Calendar.YEAR, c.getInt(2));
						String idOrar=c.getString(4);
						
						Calendar now=Calendar.getInstance();
						
					// With durata 10, tip 0 and repeta 3, the loop runs at durata 10, 7, 4 and 1.
					// That yields the start day and days +3, +6 and +9. A repeta of 0 or less
					// writes nothing.
					while(durata > 0 && repeta > 0){
						
						String zi    =String.valueOf(cal.get(Calendar.DATE));
						String luna  =String.valueOf(cal.get(Calendar.MONTH));
						String an    =String.valueOf(cal.get(Calendar.YEAR));


						// The dose times are queried again for each date and closed at the end of
						// that date's pass.
						Cursor ore=db.query("SELECT ora, minut, id FROM oreOrar WHERE idOrar = '"+c.getString(4)+"' ", Database.SELECT);

						// On today's date, times already past are skipped. At 14:20, 13:50 and
						// 14:10 are skipped and 14:30 is kept. On any other date, every time is
						// inserted.
						while(ore.moveToNext()){

							// orele de azi care au trecut deja se sar
							if( !((cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) && (cal.get(Calendar.MONTH) == now.get(Calendar.MONTH)) && (cal.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) && Integer.parseInt(ore.getString(0)) < now.get(Calendar.HOUR_OF_DAY)) &&
									!((cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) && (cal.get(Calendar.MONTH) == now.get(Calendar.MONTH)) && (cal.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) && Integer.parseInt(ore.getString(0)) <= now.get(Calendar.HOUR_OF_DAY) && Integer.parseInt(ore.getString(1)) < now.get(Calendar.MINUTE))){ 


								// The date is stored as separate strings, with luna zero-based, in
								// the form generateSnoozes compares against.
								db.query("INSERT INTO calendarSnooze (zi, luna, an, idOrar, ora, minut, idOra, idMedicament)" +
										" VALUES " +
										"('"+zi+"','"+luna+"','"+an+"','"+idOrar+"', " +
										"'"+ore.getString(0)+"', " +
										"'"+ore.getString(1)+"', " +
										"'"+ore.getString(2)+"', " +
										"'"+c.getString(7)+"' )",
										Database.INSERT);

							}
						}

						// For tip 0, the next date is repeta days later, and that many days are
						// taken off durata.
						if(tip == 0)
						{
							cal.add(Calendar.DATE, repeta);
							durata-=repeta;

						}

						// For tip 1, the step is repeta weeks, so repeta 2 moves 14 days ahead and
						// takes 14 days off durata.
						if(tip == 1)
						{
							cal.add(Calendar.DATE, (repeta*7));
							durata-=(repeta*7);
						}



							ore.close();
							
							}
						
					}
					c.close();
					
				}catch(Exception e){}
				
			}
	    	
	    };

	    /**
	     * Cancels each timer that was created, so no task runs after the service is destroyed.
	     */
	    @Override
	    public void onDestroy()
	    {
	        if(timer != null)
	        timer.cancel(); 
	        if(snooze != null)
	        snooze.cancel();
	        if(generate != null)
	        generate.cancel();
	      
	    }
	 
	    /**
	     * Nothing happens per start. All scheduling is set up once in onCreate.
	     */
	    @Override
	    public void onStart(Intent intent, int startid) 
	    {
	       		

	    }
	    
	    
	    /**
	     * Returns true only after the message has been handed to SmsManager. A null number throws
	     * inside the try and yields false.
	     */
	    private boolean sendSMS(String phoneNumber, String message)
		{        
			
			try{
			
				SmsManager sms = SmsManager.getDefault();
		    
				// A text is sent only when the number contains "07". Any other number, or a send
				// error, returns false, and no notice is posted for it.
				if(phoneNumber.contains("07"))
				 {
					sms.sendTextMessage(phoneNumber, null, message, null, null);				
					return true;
				}
		 
			}catch(Exception e){}
			return false;
		}
	    
	    
         
	    private TimerTask snoozeTask =new TimerTask(){
	    	
	    	// Holds the key of the last minute that produced a notification. Because the task runs
	    	// every second and several rows can be due, this limits notices to one per minute.
	    	public String ultimaOra="";
	    	
			@Override
			public void run() 
			{
				
				try{
				Calendar cal = Calendar.getInstance();
				
				// The key joins day, month, year, hour and minute without zero padding, so it
				// changes every minute.
				String ora=String.valueOf(cal.get(Calendar.DATE))+
						" . "+String.valueOf(cal.get(Calendar.MONTH))+"."+String.valueOf(cal.get(Calendar.YEAR)) +
						" "+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE);
				
				// ora must equal the current hour exactly while minut may be earlier. A snooze not
				// handled within its own hour stops matching once the hour changes. The join with
				// orarMedicatie can return several rows for one snooze.
				Cursor c= db.query("SELECT s.id AS idSnooze, om.tip, om.repeta, om.id AS idOrar, r.id AS idReminder " +
						"FROM snooze AS s INNER JOIN " +
						"reminder AS r " +
						"ON r.id = s.idMedicament " +
						"INNER JOIN orarMedicatie AS om ON om.idReminder = s.idMedicament" +
						"  WHERE  s.ora = '"+(cal.get(Calendar.HOUR_OF_DAY))+"' " +
						"AND   CAST(s.minut AS INTEGER) <= '"+(cal.get(Calendar.MINUTE))+"'  AND s.zi = '"+cal.get(Calendar.DATE)+"' " +
						"AND s.luna = '"+cal.get(Calendar.MONTH)+"' " +
						"AND s.an = '"+cal.get(Calendar.YEAR)+"' " +
						"AND s.id NOT IN (SELECT idSnooze FROM snoozeAnuntat) ", Database.SELECT);
			
				// Only the first matching row is handled per run. Any others are picked up on
				// later runs, one second apart.
				c.moveToFirst();

				// With notifications turned off (the default is on), nothing is deleted or
				// recorded, so due rows remain pending.
				if(c.getCount()> 0 && preferences.getBoolean("permiteNotificari", true)  ) 
						{		
				
					// Tip 1 snoozes are kept and tips 2 and 3 are deleted. Every fired row goes
					// into snoozeAnuntat, so none matches again.
					db.query("DELETE FROM snooze WHERE id = '"+c.getString(0)+"' AND tip != '1' ", Database.DELETE);
					db.query("INSERT INTO snoozeAnuntat (idSnooze) VALUES ('"+c.getString(0)+"') ", Database.INSERT);
						if(!ultimaOra.contains(ora)){
				// The reminder id becomes the "notification" extra that TheSnooze receives.
				sendNotification("MedBeep! Ia-ti medicamentele ", "Este ora "+String.format(getResources().getString(R.string.format_ora), (cal.get(Calendar.HOUR_OF_DAY)), (cal.get(Calendar.MINUTE)))+" trebuie sa iei medicatia ", String.valueOf(c.getInt(c.getColumnIndex("idReminder"))));
				
				ultimaOra=ora;
						
				
						}	
						
						
						}
				c.close();
			
			}catch(Exception e){}
	    	
	    	
			}
	    	
	    };
	    
	    /**
	     * For each started schedule not yet finished, decides whether today is a dose day and then
	     * announces one due time.
	     */
	    private TimerTask updateTask = new TimerTask() 
	    {
	        @Override
	        public void run() 
	        {
			    	
			    	Calendar cal = Calendar.getInstance();
			    		
			    	// Today's key, stored in anuntat.data, so a time fires at most once per day.
			    	String time = String.valueOf(cal.get(Calendar.DATE))+
							" . "+String.valueOf(cal.get(Calendar.MONTH))+"."+String.valueOf(cal.get(Calendar.YEAR));
			    	
			    	// Folds year, month and day into one number, computed the same way in the SQL,
			    	// to select schedules starting no later than today. Day 5 of month index 2
			    	// gives year*365 + 98.
			    	String date=String.valueOf((cal.get(Calendar.YEAR)*365 + (cal.get(Calendar.MONTH)+1)*31 + cal.get(Calendar.DATE)));
			    	
		    		Cursor orarMedicatie= db.query("SELECT * FROM orarMedicatie " +
		    				"WHERE id NOT IN (SELECT idOrar FROM orarTerminat ) " +
		    				"AND CAST( (an*365 + ((luna+1)*31) + zi) AS LONG) <= "+date+"  ", Database.SELECT);
		    	
		    		
		    		if(orarMedicatie.getCount()>0){
		    		
		    			while(orarMedicatie.moveToNext()){ //parcurgem fiecare rand si vedem sa corespunda cu durata si conditiile
		    				
		    				Calendar calendar = Calendar.getInstance();
		    				Calendar calV = Calendar.getInstance();
		    				String idOrar=String.valueOf(orarMedicatie.getInt(orarMedicatie.getColumnIndex("id")));
		    				
		    				// Sets the start date while keeping the current time of day, so the
		    				// millisecond difference below is whole days plus a few milliseconds.
		    				// Integer division truncates it to zile.
		    				calendar.set(Integer.parseInt(orarMedicatie.getString(orarMedicatie.getColumnIndex("an"))), 
		    						Integer.parseInt(orarMedicatie.getString(orarMedicatie.getColumnIndex("luna"))), 
		    						Integer.parseInt(orarMedicatie.getString(orarMedicatie.getColumnIndex("zi"))));
		    				
		    			
		    				
		    				long zile=(calV.getTimeInMillis()-calendar.getTimeInMillis() )/(1000*60*60*24);
		    				
		    				boolean sePoate=false;
		    				
		    				if(zile <= orarMedicatie.getInt(orarMedicatie.getColumnIndex("durata")))
		    				{
		    				
		    					int repeta=orarMedicatie.getInt(orarMedicatie.getColumnIndex("repeta"));
		    					int durata=orarMedicatie.getInt(orarMedicatie.getColumnIndex("durata"));
		    					
		    					if((orarMedicatie.getString(orarMedicatie.getColumnIndex("tip")).contentEquals("0")))
		    					{
		    						
		    						// With repeta 2 and durata 10, the days allowed are zile 0, 2,
		    						// 4, 6 and 8, since zile plus 2 must not exceed 10.
		    						if(( (zile+repeta) <= durata ) && (zile%(repeta) == 0))
		    						sePoate=true;
		    						
		    					}
		    					
		    					if((orarMedicatie.getString(orarMedicatie.getColumnIndex("tip")).contentEquals("1")))
		    					{
		    						
		    						if(((zile)%7 * repeta == 0) && ( ((zile)+(7*repeta)) <= durata ) )
		    						sePoate=true;
		    						
		    					}
		    					
		    					if((orarMedicatie.getString(orarMedicatie.getColumnIndex("tip")).contentEquals("2")))
		    					{
		    						
		    						// A monthly schedule matches only on the day exactly repeta
		    						// months after its start date.
		    						calendar.add(Calendar.MONTH, repeta);
		    						 
		    						 if( ( calV.get(Calendar.DATE) == calendar.get(Calendar.DATE) ) && ( calV.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) ) && ( calV.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) ) )
			    						sePoate=true;
		    						
		    							
		    					}
		    				}
		    				
		    								if(sePoate==false){
		    									
		    								
		    									// Once zile passes durata, the schedule goes into
		    									// orarTerminat and is excluded from later queries.
		    									if( zile > orarMedicatie.getInt(orarMedicatie.getColumnIndex("durata"))) 
		    											db.query("INSERT INTO orarTerminat (idOrar) VALUES ('"+idOrar+"') ", Database.INSERT);

		    									continue;
		    								}
		    									
		    									// Picks this schedule's times that are already
		    									// reached and not yet announced under today's key.
		    									Cursor c= db.query("SELECT r.numeMedicament, oo.id, r.numePersoana, r.id AS idReminder, oo.idOrar, om.repeta, om.tip," +
		    											" p.trimitSMS, p.telefon " +
		    											"FROM oreOrar AS oo " +
		    											" INNER JOIN orarMedicatie AS om ON om.id = oo.idOrar " +
		    											" INNER JOIN reminder AS r ON r.id = om.idReminder " +
		    											" INNER JOIN persoane AS p ON p.nume = r.numePersoana " +
		    													" WHERE oo.ora <= '"+cal.get(Calendar.HOUR_OF_DAY)+"' " +
		    													"AND oo.id NOT IN (SELECT idOra FROM anuntat WHERE data = '"+time+"' ) " +
		    													"AND oo.minut <= '"+(cal.get(Calendar.MINUTE))+"' " +
		    															"AND oo.idOrar = '"+idOrar+"' " ,
		    												Database.SELECT);
													    	
			    												if(c.getCount() > 0 )
			    												{c.moveToFirst();
		
		
																	cal=Calendar.getInstance();
									    			
									    							String idOra=c.getString(1);
			    							
									    							sendNotification( "3", "3", "1");
									    					
									    							// Records the time row under today's key, so the
									    							// same time does not fire again that day.
									    							db.query("INSERT INTO anuntat (idOra, data) " +
									    									"VALUES ('"+c.getString(c.getColumnIndex("id"))+"', '"+time+"')", Database.INSERT);
									    							
			    							}
			    						
			    							c.close();
	    				}
		    			orarMedicatie.close();
		    		}
	    		
	        }
	    }; 		       

	    
	    /**
	     * The notification opens TheSnooze and carries id as the "notification" extra.
	     * FLAG_CANCEL_CURRENT makes each call's extra replace an earlier pending one.
	     */
	    public void sendNotification(CharSequence contentTitle, CharSequence contentText, String id)
		{
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        int icon = R.drawable.ic_stat_example;
	        
	        long when = System.currentTimeMillis();
	    	
	    	Notification notification = new Notification(icon,contentText, when);
	    	
	    	Context context = getApplicationContext();
	    	
	    	notification.flags = Notification.FLAG_AUTO_CANCEL;	
			
			Intent notificationIntent = new Intent(context, TheSnooze.class);
			notificationIntent.putExtra("notification", id);
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 2, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    	
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			// A ringtone preference that is missing or "0" uses the default ringtone. Any other
			// value is parsed as the sound URI.
			if(preferences.getString("ringtone", "0").contentEquals("0") == false )
			{

				Uri sound= Uri.parse(preferences.getString("ringtone", ""));

				notification.sound=sound;

			}else	notification.sound =uri;
			
			
			
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			
			// The fixed ID means each new reminder replaces the previous one in the status bar
			// instead of stacking.
			final int NOTIFICATION_ID = 1;
			
			mNotificationManager.notify(NOTIFICATION_ID, notification);
	     	
		
		}
		
		
	    
	    /**
	     * Posts a notice that opens Settings, but only while smsAutomat is on (the default is on).
	     */
	    public void SMSTrimis(CharSequence contentTitle, CharSequence contentText, String id)
		{
	    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    	
	    	if(preferences.getBoolean("smsAutomat", true))
	    	{
	    	
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        int icon = R.drawable.ic_stat_example;
	        
	        long when = System.currentTimeMillis();
	    	
	    	Notification notification = new Notification(icon,contentText, when);
	    	
	    	Context context = getApplicationContext();
	    	
	    	notification.flags = Notification.FLAG_AUTO_CANCEL ;	
			
			Intent notificationIntent = new Intent(context, Settings.class);
			notificationIntent.putExtra("notification", id);
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 2, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	        
	        notification.defaults |= Notification.DEFAULT_ALL;
			
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			
			
			long time = Calendar.getInstance().getTimeInMillis();
			
			
			 // The ID comes from the current time cast to int, so notices posted at different
			 // milliseconds get different IDs and stack rather than replace each other.
			 mNotificationManager.notify((int)time, notification);
			 
			 
	    	}
	     	
		
		}
		

}
