/*
 * Drives the IQJokesMarathonIt MIDlet end to end in a headless MicroEmulator, with a fresh
 * emulator for each test started by start(). Helpers post work to the emulator's event thread
 * through callSerially and wait on a latch, so screen() returns only after the display changes the
 * MIDlet queued have run. fire() and alertBy() press commands by their label on the current
 * screen. joke() and record() check the main form against the bundled joke resources and read the
 * single settings record, a UTF string of semicolon-separated fields. The SMS test captures
 * standard output, where SmsStub writes each sent message as one line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
* Runs the MIDlet in MicroEmulator with no window and acts as its user:
* every case starts a new emulator, whose record store is empty and in memory.
*/
public class IQJokesMarathonItTest {

	@Before
	public void start() {
		// With --impl SmsStub the sms connector is SmsStub's, so each send the MIDlet makes is
		// printed as one line to standard output.
		Headless.main(new String[] {"--impl", "SmsStub", "IQJokesMarathonIt"});
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	//run a task on MicroEmulator's event thread, after what the MIDlet already asked of it
	private static void onEventThread(final Runnable task) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				task.run();
				done.countDown();
			}
		});
		// Fails the test rather than hanging if the event thread has not run the task within five
		// seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	//let MicroEmulator's event queue run what the MIDlet asked of it, then read the screen
	private static Displayable screen() throws Exception {
		onEventThread(new Runnable() {
			public void run() { }
		});
		return display().getCurrent();
	}

	private static Command command(String label) {
		// Looks the command up by its label among those the emulator shows for the current screen;
		// fail throws when none matches, so callers never receive the null below.
		for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
			Command cmd = ((CommandUI) e.nextElement()).getCommand();
			if (cmd.getLabel().equals(label)) { return cmd; }
		}
		fail("no command " + label);
		return null;
	}

	private static void fire(String label) throws Exception {
		Displayable d = screen();
		// The screen is read first so the command goes to the displayable the MIDlet has settled
		// on, not to one it is about to replace.
		display().commandAction(command(label), d);
	}

	//the text of the alert that a command leaves on the screen; it runs on the event thread, as a
	//phone's key would, so a form that it queues can only come after it
	private static String alertBy(String label) throws Exception {
		final Displayable d = screen();
		final Command cmd = command(label);
		final String[] text = new String[1];
		onEventThread(new Runnable() {
			public void run() {
				display().commandAction(cmd, d);
				// Read inside the same task: once the task ends, a form the command queued could
				// replace the alert.
				text[0] = ((Alert) display().getCurrent()).getString();
			}
		});
		return text[0];
	}

	//the text of the alert on the screen, which is then dismissed; null if there is none
	private static String alertText() throws Exception {
		Displayable d = screen();
		if (!(d instanceof Alert)) { return null; }
		// Dismissing clears the alert before the next step reads the screen.
		display().commandAction(Alert.DISMISS_COMMAND, d);
		return ((Alert) d).getString();
	}

	private static Form form() throws Exception {
		return (Form) screen();
	}

	//the main form: the logo, then the joke from its resource file
	private static StringItem joke() throws Exception {
		Form f = form();
		assertEquals(2, f.size());
		assertTrue(f.get(0) instanceof ImageItem);
		StringItem joke = (StringItem) f.get(1);
		// The item's label is the joke's number, such as "7", which also names its resource file
		// "/7".
		int id = Integer.parseInt(joke.getLabel());
		assertTrue(id >= 1 && id <= IQJokesMarathonIt.TRIAL_NUMBER_OF_JOKES);
		InputStream is = IQJokesMarathonIt.class.getResourceAsStream("/" + id);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Bytes are copied one at a time and decoded as ISO-8859-1, one character per byte, to
		// compare with the text shown.
		for (int chr; (chr = is.read()) != -1;) { file.write(chr); }
		assertEquals(file.toString("ISO-8859-1"), joke.getText());
		return joke;
	}

	private static String record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore(IQJokesMarathonIt.RECORDSTORE_NAME, false);
		// Settings live in exactly one record; an empty store or a second record fails here.
		assertEquals(1, rs.getNumRecords());
		// The record is a single writeUTF string, such as "12345;0;0;".
		String s = new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord())).readUTF();
		rs.closeRecordStore();
		return s;
	}

	@Test
	public void startShowsLogoAndTrialJoke() throws Exception {
		joke();
		// A new install stores a numeric code, 6 in the second field and 0 in the third.
		assertTrue(record().matches("\\d+;6;0;"));
	}

	@Test
	public void nextNeverRepeatsTheJokeShown() throws Exception {
		String last = joke().getLabel();
		// TRIAL_NUMBER_OF_USES - 1 presses still show a joke each time, the same count
		// trialOverShowsRegisterFormThenExit presses before the last one.
		for (int i = 1; i < IQJokesMarathonIt.TRIAL_NUMBER_OF_USES; i++) {
			fire(IQJokesMarathonIt.LABEL_NEXT);
			String shown = joke().getLabel();
			assertNotEquals(last, shown);
			last = shown;
		}
	}

	@Test
	public void fontKeepsTheJokeInItsPlace() throws Exception {
		StringItem shown = joke();
		String[] sizes = {IQJokesMarathonIt.LABEL_FONT_S, IQJokesMarathonIt.LABEL_FONT_N, IQJokesMarathonIt.LABEL_FONT_L};
		for (int i = 0; i < sizes.length; i++) {
			fire(sizes[i]);
			// The form keeps the very same StringItem after each of the three font sizes, not a
			// new item.
			assertSame(shown, joke());
		}
	}

	@Test
	public void smsSendsTheJokeShownOrIsRefused() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream outbox = new ByteArrayOutputStream();
		// Output is captured so the line SmsStub prints for a send can be checked; the finally
		// block restores it.
		System.setOut(new PrintStream(outbox, true));
		try {
			String text = joke().getText();
			fire(IQJokesMarathonIt.LABEL_SMS);
			Form f = form();
			TextField number = (TextField) f.get(1);
			assertEquals(IQJokesMarathonIt.LABEL_PHONENUMBER, number.getLabel());
			// The third item shows MSG_SMS_LEN followed by the length of the joke's text.
			assertEquals(IQJokesMarathonIt.MSG_SMS_LEN + text.length(), ((StringItem) f.get(2)).getText());
			number.setString("3331234567");
			assertEquals(IQJokesMarathonIt.LABEL_SMS_YES, alertBy(IQJokesMarathonIt.LABEL_SEND));
			assertEquals(text, joke().getText());
			// SmsStub prints newlines in the text as spaces, and println adds one newline at the
			// end.
			assertEquals("SMS to 3331234567: " + text.replace('\n', ' ') + "\n", outbox.toString());

			fire(IQJokesMarathonIt.LABEL_SMS);
			// Cleared after the SMS form opens, so anything in it later comes from the second
			// send.
			outbox.reset();
			// A second send from a new SMS form is refused with LABEL_SMS_NO, and the same joke
			// comes back.
			assertEquals(IQJokesMarathonIt.LABEL_SMS_NO, alertBy(IQJokesMarathonIt.LABEL_SEND));
			assertEquals(text, joke().getText());
			fire(IQJokesMarathonIt.LABEL_SMS);
			// Exit from the SMS form returns to the same joke without sending anything.
			fire(IQJokesMarathonIt.LABEL_EXIT);
			assertEquals(text, joke().getText());
			assertEquals("", outbox.toString());
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void wrongOrEmptyCodeKeepsTheTrial() throws Exception {
		fire(IQJokesMarathonIt.LABEL_UNLOCK);
		Form f = form();
		assertEquals(IQJokesMarathonIt.LABEL_PUBLIC_CODE, f.get(1).getLabel());
		// The public code shown on the unlock form is the first field of the stored record.
		assertTrue(record().startsWith(((TextField) f.get(1)).getString() + ";"));
		TextField personal = (TextField) f.get(2);
		assertEquals("", personal.getString());
		fire(IQJokesMarathonIt.LABEL_UNLOCK);
		// An empty personal code is refused with the same message as a wrong one such as "123".
		assertEquals(IQJokesMarathonIt.MSG_REG_NOT_OK, alertText());
		personal.setString("123");
		fire(IQJokesMarathonIt.LABEL_UNLOCK);
		assertEquals(IQJokesMarathonIt.MSG_REG_NOT_OK, alertText());
		fire(IQJokesMarathonIt.LABEL_RESET);
		assertEquals("", personal.getString());
		fire(IQJokesMarathonIt.LABEL_EXIT);
		joke();
		//still a trial: the unlock command is there
		fire(IQJokesMarathonIt.LABEL_UNLOCK);
		// The third field is still 0 after the refused codes.
		assertTrue(record().endsWith(";0;"));
	}

	@Test
	public void trialOverShowsRegisterFormThenExit() throws Exception {
		for (int i = 1; i < IQJokesMarathonIt.TRIAL_NUMBER_OF_USES; i++) {
			fire(IQJokesMarathonIt.LABEL_NEXT);
		}
		joke();
		fire(IQJokesMarathonIt.LABEL_NEXT);
		String alert = alertText();
		// Either no alert or the trial-over alert is accepted; the register form must follow in
		// both cases.
		assertTrue(alert == null || alert.equals(IQJokesMarathonIt.MSG_TRIAL_OVER));
		assertEquals(IQJokesMarathonIt.LABEL_PUBLIC_CODE, form().get(1).getLabel());
		fire(IQJokesMarathonIt.LABEL_EXIT);
		screen();
		// After Exit the emulator's current MIDlet is no longer this one.
		assertNotEquals(IQJokesMarathonIt.class.getName(), MIDletBridge.getCurrentMIDlet().getClass().getName());
	}

	@Test
	public void exitWritesSettingsAndStartReadsThem() throws Exception {
		fire(IQJokesMarathonIt.LABEL_NEXT);
		fire(IQJokesMarathonIt.LABEL_UNLOCK);
		String code = ((TextField) form().get(1)).getString();
		fire(IQJokesMarathonIt.LABEL_EXIT);
		// The first Exit leaves the unlock form, the second leaves the MIDlet; the record is read
		// afterwards.
		fire(IQJokesMarathonIt.LABEL_EXIT);
		screen();
		// After one Next and exit the second field has gone from 6 to 4.
		assertEquals(code + ";4;0;", record());

		RecordStore rs = RecordStore.openRecordStore(IQJokesMarathonIt.RECORDSTORE_NAME, false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF("12345;1;0;");
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		// Overwrites the only record with 1 in the second field; initMIDlet(true) then starts the
		// MIDlet again, reading it.
		rs.setRecord(re.nextRecordId(), bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		joke();
		fire(IQJokesMarathonIt.LABEL_UNLOCK);
		// The public code is the one read from the record, not a newly made one.
		assertEquals("12345", ((TextField) form().get(1)).getString());
		fire(IQJokesMarathonIt.LABEL_EXIT);
		fire(IQJokesMarathonIt.LABEL_EXIT);
		screen();
		// Starting with 1 in the second field and exiting leaves 0 there.
		assertEquals("12345;0;0;", record());
	}
}
