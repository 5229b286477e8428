/*
 * Tests password recovery from the Ask screen. The recovery dialog either offers to mail the saved
 * password to the saved email or says no email is saved. MHttpGet.post returns "error" when the
 * server answers with an error status or cannot be reached. A Python mail server from
 * stubs/mailer.py is started once for the class on port 443, and it writes each mail it receives
 * to the file named by MAILER_OUTBOX.
 */
package com.bellebex.applockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* Password recovery through MHttpGet to the mail stand-in, stubs/mailer.py, over HTTPS on port 443. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

	static Process mailer;
	static File outbox = new File(System.getenv("MAILER_OUTBOX"));

	@BeforeClass
	public static void startMailer() throws Exception {
		// The outbox is deleted first, so the later wait for the file to exist only succeeds on a
		// mail sent in this run.
		outbox.delete();
		mailer = new ProcessBuilder("python3", "stubs/mailer.py").redirectErrorStream(true)
				.redirectOutput(new File(outbox + ".log")).start();
		// Polls up to 100 times at 100 ms, about 10 seconds, until a connection to port 443
		// succeeds. If the server never answers, the loop ends without failing and the tests fail
		// on their own checks.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", 443)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopMailer() {
		mailer.destroy();
	}

	static AlertDialog recoveryDialog() {
		Ask a = AskTest.ask();
		a.findViewById(R.id.ask_email).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Password Recovery", shadowOf(d).getTitle().toString());
		return d;
	}

	@Test
	public void sendMailsSavedPassword() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("email", "me@home.example").putString("password", "4321").commit();
		recoveryDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work, so the toast shown after sending exists before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Email Sent to me@home.example"));
		for (int i = 0; i < 100 && !outbox.exists(); i++)
			Thread.sleep(100);
		String mail = new String(Files.readAllBytes(outbox.toPath()));
		assertTrue(mail.contains("To: me@home.example"));
		assertTrue(mail.contains("Your password is: 4321"));
	}

	@Test
	public void noEmailSaved() {
		assertTrue(shadowOf(recoveryDialog()).getMessage().toString()
				.contains("Password recovery email NOT found!"));
	}

	@Test
	public void errorStatusOrNoServerGivesError() {
		// An empty email gets an error status from the server. Port 9 on the local host normally
		// has no listener, so that connection fails.
		assertEquals("error", MHttpGet.post("https://www.mailer.example/", "4321", ""));
		assertEquals("error", MHttpGet.post("http://127.0.0.1:9/", "4321", "me@home.example"));
	}
}
