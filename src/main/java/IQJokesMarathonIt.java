import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class IQJokesMarathonIt
    extends MIDlet
    implements CommandListener {
	public static final String    APPLICATION_NAME = "IQ Jokes Marathon";
	public static final String    SEMICOLUMN = ";";
	public static final String    STRING_SITENAME     = "www.vendor-site.example";
	public static final String    LANGUAGE = "en";

	/*
	* Declaration - Record Storage Constants
	*/
	public static final String RECORDSTORE_NAME = "IQJM0004";
	public static       int    recId = -1;

	/**
	* Declaration - Constants
	*/
	public static  int            VALUE_UNKNOWN   = -1;
	public static  int            NUMBER_OF_JOKES = 113;
	public static  int            TRIAL_NUMBER_OF_JOKES = 6;
	public static final int       TRIAL_NUMBER_OF_USES = TRIAL_NUMBER_OF_JOKES;

	/**
	* Declaration - Constants - Labels
	*/
	public static final String    LABEL_EXIT          = "Uscita";
	public static final String    LABEL_UNLOCK        = "Sblocare";
	public static final String    LABEL_APPLY = "Applicare";
	public static final String    LABEL_RESET = "Risetare";
	public static final String    LABEL_PUBLIC_CODE   = "Il codice de richiesta:";
	public static final String    LABEL_PRIVATE_CODE  = "Il codice personale:";
	/**
	* Declaration - Constants - Messages
	*/
	public static final String    MSG_TRIAL_OVER      = "Il periodo di prova \u00e8 finito! Per avere accesso ad oltre 100 Scherzi, per favore va' " + STRING_SITENAME + " e compra il codice di registro!";
	public static final String    MSG_REG_OK          = "Grazie per il registrazione della questa applicazione! Speriamo la godete!";
	public static final String    TITLE_REG_OK = "Registrazione con successo";
	public static final String    MSG_REG_NOT_OK = "I dati errati, per favore va' " + STRING_SITENAME + " e compra il codice di registro!";
	public static final String    MSG_SMS_LEN = "Numero totale di caratteri";
	public static final String    MSG_SMS_WAIT        = "Attendere prego ... cercando di inviare!";
	public static final String    MSG_SMS_WARNING    = "\nAttenzione! Ci\u00f2 inviare uno o pi\u00f9 messaggi standard e tuo operatore di telefonia mobile potrebbe addebitare dei costi per questo servizio.";

	/**
	* Declaration - Images
	*/
	public static final String    MAIN_BK_FILENAME    = "/logo.png";

	/**
	* Declaration - Labels
	*/
	public static final String    LABEL_NEXT          = "Successivo";
	public static final String    LABEL_SMS           = "SMS";
	public static final String    LABEL_SEND          = "Inviare";
	public static final String    LABEL_PHONENUMBER   = "Messaggio al numero:";
	public static final String    LABEL_SMS_YES       = "Scherzo Inviato!";
	public static final String    LABEL_SMS_NO        = "Il telefono cellulare non consente questa applicazione per inviare SMS";
	public static final String    LABEL_FONT_S        = "Piccolo Testo";
	public static final String    LABEL_FONT_N        = "Normale Testo";
	public static final String    LABEL_FONT_L        = "Grande Testo";

	/**
	* Declaration - Variables
	*/
	private Display  myDisplay;
	private Form     fMain;
	private Form     fBlank;

	private Image    myImage;
	private ImageItem myImageItem;
	private Font 	fs, fm, fl, fLast;

	private Command  cmdExit;
	private int activeForm = 0;

	private Command  cmdSMS;
	private Command  cmdUnlock;
	private Command  cmdNext;

	private Command  cmdFontS;
	private Command  cmdFontN;
	private Command  cmdFontL;


	//Form - Main - the joke being displayed
	private StringItem  activeJoke;
	private int activeJokeID = VALUE_UNKNOWN;

	//Form - SMS
	private TextField  phoneNumber;
	private Command    cmdSend;

	//Form - Register
	private Command    cmdReset;
	private Command    cmdApply;
	private TextField  txtKeyPub;
	private TextField  txtKeyPrv;


	//RecordStore related variables
	private static int    isRegistered = -1;
	private static int    leftUses = -1;
	private static int    pubKey = -1;
	private static boolean    trialOver = false;
	private boolean    applicationStarted = false; //this is to say if the application started or not


	/**
	* Declaration - General related variables
	*/
	private int    activeNumberOfJokes = NUMBER_OF_JOKES;


	/**
	* Record Storage Related variables
	*/
	private RecordStore recordStore = null;
	private RecordEnumeration re = null;

	private Random      randomGenerator = new Random(System.currentTimeMillis());
	private int         lastJoke = 0;

	private void createObjects() {
		//dummy/empty form
		fBlank = new Form(APPLICATION_NAME);

		//used commands
		cmdExit = new Command(LABEL_EXIT, Command.EXIT, 1);
		cmdNext = new Command(LABEL_NEXT, Command.OK,     2);
		cmdSMS = new Command(LABEL_SMS, Command.OK,     3);
		cmdUnlock = new Command(LABEL_UNLOCK, Command.OK,     4);
		cmdFontS = new Command(LABEL_FONT_S, Command.OK, 5);
		cmdFontN = new Command(LABEL_FONT_N, Command.OK, 6);
		cmdFontL = new Command(LABEL_FONT_L, Command.OK, 7);

		//The Logo Image
		try {
			myImage = Image.createImage(MAIN_BK_FILENAME);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		myImageItem = new ImageItem("", myImage, ImageItem.LAYOUT_CENTER, STRING_SITENAME);

		//The text field where the joke will be displayed
		activeJoke = new StringItem(null, null);
		fs = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    fm = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	    fl = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	}

	private void showForm(int formNo) {
		try {fMain.deleteAll();} catch (Exception e){} //try to delete everything that remained from the forme before cause when we first start we don't have a form created
		fMain = null; //to be sure free the memory
		fMain = new Form(APPLICATION_NAME);
		fMain.append(myImageItem);
		activeForm = formNo;
		switch (formNo) {
			//"MainForm", ShowMainForm
			case 1: {
				//add the needed commands
				fMain.addCommand(cmdSMS);  //send      SMS
				fMain.addCommand(cmdNext); //show      next joke
				fMain.addCommand(cmdFontS); //set font small
				fMain.addCommand(cmdFontN); //set font normal
				fMain.addCommand(cmdFontL); //set font large

				activeJoke.setFont(fLast);
				activeJokeID = fMain.append(activeJoke);

				//apply rest of actions according to trial or finished/registered
				if (isRegistered != 1) { //starting the trial, was not registered
					fMain.addCommand(cmdUnlock); //ask user for a verification code
					activeNumberOfJokes = TRIAL_NUMBER_OF_JOKES;
				}
				else { //Registered Version
					activeNumberOfJokes = NUMBER_OF_JOKES;
				}
				break;
		    }
		    //"SMS", ShowSMSForm
			case 2: {
				phoneNumber = new TextField(LABEL_PHONENUMBER, null, 256, TextField.PHONENUMBER);
				cmdSend = new Command(LABEL_SEND, Command.OK, 2);

				fMain.append(phoneNumber);
				fMain.append( MSG_SMS_LEN + activeJoke.getText().length() );
				fMain.append( MSG_SMS_WARNING );

				fMain.addCommand(cmdSend);

				break;
		    }
		    //"Register", ShowRegisterForm
		    case 3: {
		    	cmdReset = new Command(LABEL_RESET, Command.OK, 3);
		    	cmdApply = new Command(LABEL_UNLOCK, Command.OK, 2);
				txtKeyPub = new TextField(LABEL_PUBLIC_CODE,  Integer.toString(pubKey), 10, TextField.ANY);
				txtKeyPrv = new TextField(LABEL_PRIVATE_CODE,  "",10, TextField.DECIMAL);
				fMain.append(txtKeyPub);
				fMain.append(txtKeyPrv);

				fMain.addCommand(cmdReset);
				fMain.addCommand(cmdApply);
				break;
			}
		}
		fMain.addCommand(cmdExit); //used in every form
		myDisplay.setCurrent(fMain);
		fMain.setCommandListener(this);
	}

	private void showNextJoke() { //Get Random Joke
		int iJokeID = VALUE_UNKNOWN;
		do {
			iJokeID = Math.abs(randomGenerator.nextInt())%activeNumberOfJokes + 1;
		} while(iJokeID == lastJoke);
		String jokeID = Integer.toString(iJokeID);

		lastJoke = iJokeID;

		activeJoke.setLabel(jokeID);
		activeJoke.setText(getJoke(jokeID));
	}

	private String getJoke(String jokeID) {
		InputStream is = getClass().getResourceAsStream(jokeID);
        try {
            StringBuffer sb = new StringBuffer();
            int chr;
            while((chr = is.read()) != -1)
                sb.append((char)chr);
            is.close();

            return sb.toString();
        } catch(Exception e) {
            System.out.println("Unable to create stream");
        }
		return null;
	}

	private void setFont(int size){
		// Remove the stringItem from fMain
		fMain.delete(activeJokeID);

		switch(size) {
			case 1:
				activeJoke.setFont(fs);
				break;
			case 2:
				activeJoke.setFont(fm);
				break;
			case 3:
				activeJoke.setFont(fl);
				break;
		}

		//Get the Font, store it and apply it to the stringItem "activeJoke"
		fLast = activeJoke.getFont();

		// Adding
		fMain.append(activeJoke);
	}

	private void sendSMS() { //Send the current selected joke by SMS
		fMain.deleteAll();
		fMain.append(MSG_SMS_WAIT);
		String result = LABEL_SMS_YES;

		try{
			String addr = "sms://" + phoneNumber.getString();
			String message = activeJoke.getText();
			TextMessage msg = null;
			MessageConnection sender = null;
			try{
				sender = (MessageConnection)Connector.open(addr);
				msg = (TextMessage) sender.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText(message);
				sender.send(msg);
			}
			catch(IOException e) {
				System.out.println("Eroare la trimitere SMS");
				result = LABEL_SMS_NO;
			}
			finally {
				try {
					if (sender != null)
						sender.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			result = LABEL_SMS_NO;
		}

		showForm(1);
		showAlert(result);
	}

	private void dummyScreen() { //Show a dummy screen
		myDisplay.setCurrent(fMain);
	}

	private void showAlert(String alertText) {
		Alert alert  = new Alert(APPLICATION_NAME, alertText, null, AlertType.INFO);
		alert.setTimeout( Alert.FOREVER );
		myDisplay.setCurrent(alert, fMain);
		alert.setTimeout(Alert.FOREVER);
	}

	public static void genPubKey() { //Generate the public key
		Random randomGenerator        = new Random(System.currentTimeMillis());
		pubKey                        = Math.abs(1 + randomGenerator.nextInt());
	}

	void writeSettings() { //Save the settings
		//save settings
		//generate public key if wasn't generated yet
		if (pubKey == VALUE_UNKNOWN) { genPubKey(); }

		//reinitialize left uses
		if (leftUses == VALUE_UNKNOWN) { leftUses = TRIAL_NUMBER_OF_USES; }

		//reinitialize is registered
		if (isRegistered == VALUE_UNKNOWN) { isRegistered = 0; }

		//write to RMS
		String sAux = "";
		sAux = pubKey + SEMICOLUMN + leftUses + SEMICOLUMN + isRegistered + SEMICOLUMN;
		try {
			//Open the recordStore
			recordStore = RecordStore
					.openRecordStore(RECORDSTORE_NAME,
					true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(baos);

			outputStream.writeUTF(sAux);
			byte[] bytes = baos.toByteArray();
			try {
				re = recordStore.enumerateRecords(null, null, false);
				recId = re.nextRecordId();
			}
			catch (Exception e) {recId = VALUE_UNKNOWN;}
			if (recId != VALUE_UNKNOWN)
				recordStore.setRecord(recId, bytes, 0, bytes.length);
			else recordStore.addRecord(bytes, 0, bytes.length);

			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("nu am reusit sa scriu in bd" + e.toString());
		}
	}

	void readSettings() { //Load last used settings
		System.out.println("READING SETTINGS");
		boolean             success = false;
		String              sAux = "";
		try {
			//Open the recordStore
			recordStore = RecordStore
					.openRecordStore(RECORDSTORE_NAME,
					true);
			if (recordStore.getNumRecords() > 1) {
				RecordStore.deleteRecordStore(RECORDSTORE_NAME);
				System.out.println("WriteSettings1");
				writeSettings();
			}
			else {
				re = recordStore.enumerateRecords(null, null, false);
				recId = re.nextRecordId();
				System.out.println("Citit RECID=" + recId);
				ByteArrayInputStream bais     = new ByteArrayInputStream(recordStore
											  .getRecord(recId));
				DataInputStream inputStream   = new DataInputStream(bais);
				try {
					sAux = inputStream.readUTF();
					success = true;
				}
				catch (EOFException eofe) {
				recordStore.closeRecordStore(); //recordstore was domaged or we got the eofe so close properly
			}
			if (success) {
				    System.out.println("String din bd: " + sAux);
					int start = 0;
                    int stop = sAux.indexOf(SEMICOLUMN);
                    String pK = sAux.substring(start, stop);
                    start = stop + 1;
                    stop = sAux.indexOf(SEMICOLUMN, start);
                    String rU = sAux.substring(start, stop);
                    start = stop + 1;
                    stop = sAux.indexOf(SEMICOLUMN, start);
                    String iR = sAux.substring(start, stop);
                    pubKey        =  Integer.parseInt(pK);
                    leftUses      =  Integer.parseInt(rU);
                    isRegistered  =  Integer.parseInt(iR);
				}
			}
		} catch (Exception e) {
			System.out.println("WriteSettings2");
			writeSettings();
		}
	}

	void register() {
		int keyPrvCalc = (pubKey >> 4) - (pubKey >> 6) + (pubKey >> 8);
		if(Integer.toString(keyPrvCalc).compareTo(txtKeyPrv.getString()) == 0) {
			isRegistered = 1;
			writeSettings();
			showForm(1);
			showAlert(MSG_REG_OK);
		}
		else {
			showAlert(MSG_REG_NOT_OK);
		}
	}

	private boolean trialOver() {
		if (isRegistered == 1) {return false; } //already registered; not trial.
		if (leftUses == -1) { leftUses = TRIAL_NUMBER_OF_USES; } //if not initialized set it. Start last chance or never applied for a check code
		if (leftUses == 0) {
			showForm(3);
			trialOver = true;
			showAlert(MSG_TRIAL_OVER); //notify the user
			return true;
		}
		else {
			leftUses --;
			return false; //not over yet
		}
	}

	public void startApp() {
		if (!applicationStarted) {
			readSettings(); //First call; Read Settings
			applicationStarted = true;
		}

		// this is for every startApp(), not only the first
		myDisplay = Display.getDisplay(this);
		createObjects(); //Create Objects, initialize attributes

        if (isRegistered != 1) {activeNumberOfJokes = TRIAL_NUMBER_OF_JOKES; } else {activeNumberOfJokes = NUMBER_OF_JOKES; }  //set number of jokes depends on registered available

		showNextJoke(); //Show next joke
		System.gc();
		if (!trialOver()) {
			showForm(1);
		}
	}

	//The Application was paused maybe because another midlet becomes active
	public void pauseApp() {
	}

	//exit application
	public void exitApp() {
		writeSettings();
		destroyApp(true);
		notifyDestroyed();
	}

	//destroy application
	public void destroyApp(boolean unconditional) {
	}


	/**
	* Declaration of Commands Actions
	* @param cmd Command
	* @param d Displayable
	*/
	public void commandAction(Command cmd, Displayable d) {
		if (cmd == cmdExit) {
			if (activeForm != 1 && !trialOver){
				showForm(1);
			} else { exitApp(); }
			return;
		}

		if (cmd == cmdNext) {
			startApp();
			return;
		}

		if (cmd == cmdUnlock) {
			showForm(3);
			return;
		}

		if (cmd == cmdSMS) {
			showForm(2);
			return;
		}

		if (cmd == cmdApply) {
			register();
			return;
		}

		if (cmd == cmdReset) {
			txtKeyPrv.setString("");
			return;
		}

		if (cmd == cmdSend) {
			sendSMS();
			return;
		}

		if (cmd == cmdFontS) {
			setFont(1);
			return;
		}

		if (cmd == cmdFontN) {
			setFont(2);
			return;
		}

		if (cmd == cmdFontL) {
			setFont(3);
			return;
		}

	}
}
