/*
 * Tests LogUtil on files written into Constant.logDir and Constant.cloudWindowDir: sendLogEmail
 * against a local GreenMail SMTP server and against a port with no listener, and deleteOldLogs
 * against a folder of dated log files. setUp signs in a "tester" user through ActivityHolder.user
 * and nulls LogUtil's static mailMessage by reflection. tearDown stops the mail server and clears
 * the garrevan.smtp properties, so each test sees only its own mail settings.
 */
package com.garrevan.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.User;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

/** The log files: mailing them (zipped with the crash files) and the 7-day cleanup. */
@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {
    private static final String ACCOUNT = "logsender@mail.example";
    /**
     * One day in milliseconds, 86,400,000, used to step the dated log names back one day at a
     * time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private File logDir;
    private GreenMail greenMail;

    @Before
    public void setUp() throws Exception {
        logDir = new File(Constant.logDir);
        // Removes crash and log files left by earlier tests, so only what this test writes gets
        // zipped or counted.
        FileUtil.deleteDir(Constant.cloudWindowDir);
        logDir.mkdirs();
        User user = new User();
        user.setLoginName("tester");
        ActivityHolder.user = user;
        // the mail is set up once per process; each test points it at its own server
        Field f = LogUtil.class.getDeclaredField("mailMessage");
        f.setAccessible(true);
        // With the cached message gone, the next send builds it again from the properties set in
        // that test.
        f.set(null, null);
    }

    @After
    public void tearDown() {
        if (greenMail != null) {
            greenMail.stop();
        }
        System.clearProperty("garrevan.smtp.host");
        System.clearProperty("garrevan.smtp.port");
        System.clearProperty("garrevan.smtp.password");
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String logName(long millis) {
        // Gives the name pattern these tests expect LogUtil to read a file's day from: "log", then
        // year, month and day as eight digits, then ".txt".
        return "log" + ToastUtil.formatTime(millis, "yyyyMMdd") + ".txt";
    }

    /**
     * Reads every entry of a zip stream into a map from entry name to its UTF-8 text; a later
     * entry with the same name would replace an earlier one.
     */
    private static Map<String, String> unzip(InputStream in) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                // read returns -1 at the end of the current entry, which ends the inner loop, and
                // getNextEntry then moves on to the next entry.
                while ((n = zip.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                entries.put(e.getName(), out.toString("UTF-8"));
            }
        }
        return entries;
    }

    @Test
    public void sendLogEmailMailsTheZippedLogsAndCrashFiles() throws Exception {
        // Port 0 with dynamicPort lets GreenMail pick a free port, which is read back below for
        // garrevan.smtp.port.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        greenMail.setUser(ACCOUNT, ACCOUNT, "from-setting");
        greenMail.start();
        System.setProperty("garrevan.smtp.password", "from-setting");
        System.setProperty("garrevan.smtp.host", "127.0.0.1");
        System.setProperty("garrevan.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        String today = logName(System.currentTimeMillis());
        write(new File(logDir, today), "12:00 Home tapped\r\n");
        write(new File(Constant.cloudWindowDir, "crash/crash1.txt"), "NullPointerException");

        assertTrue(LogUtil.sendLogEmail());

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals(ACCOUNT, mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject().startsWith("tester---"));
        Multipart parts = (Multipart) mail.getContent();
        // The mail has exactly three parts, in this order: the text body, the zipped logs and the
        // zipped crash files.
        assertEquals(3, parts.getCount());
        assertEquals("username=tester", ((String) parts.getBodyPart(0).getContent()).trim());
        Part logs = parts.getBodyPart(1);
        Part crash = parts.getBodyPart(2);
        assertTrue(logs.getFileName().startsWith("logZip") && logs.getFileName().endsWith(".zip"));
        assertTrue(crash.getFileName().startsWith("crashZip"));
        // The entries keep their file names: the log is found under today's name, and the crash
        // file under its bare name without the crash folder.
        assertEquals("12:00 Home tapped\r\n", unzip(logs.getInputStream()).get(today));
        assertEquals("NullPointerException", unzip(crash.getInputStream()).get("crash1.txt"));
    }

    @Test
    public void sendLogEmailReportsFailureWhenNoMailServerAnswers() throws Exception {
        int closedPort;
        // Closing a socket bound to port 0 leaves a port that was free a moment ago and now has no
        // listener, so the SMTP connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty("garrevan.smtp.host", "127.0.0.1");
        System.setProperty("garrevan.smtp.port", String.valueOf(closedPort));
        write(new File(logDir, logName(System.currentTimeMillis())), "line\r\n");

        assertFalse(LogUtil.sendLogEmail());
    }

    @Test
    public void deleteOldLogsKeepsTheLastSevenDays() throws Exception {
        long now = System.currentTimeMillis();
        // Nine files, from today back to eight days ago; those aged 0 to 6 days must survive and
        // those aged 7 and 8 must go.
        for (int day = 0; day <= 8; day++) {
            write(new File(logDir, logName(now - day * DAY)), "x");
        }
        // A file that does not follow the log pattern is deleted as well, while the sub folder is
        // left in place.
        write(new File(logDir, "LogcatLog20000101123.txt"), "x");
        new File(logDir, "sub").mkdirs();

        LogUtil.deleteOldLogs();

        for (int day = 0; day <= 6; day++) {
            assertTrue("day " + day, new File(logDir, logName(now - day * DAY)).exists());
        }
        assertFalse(new File(logDir, logName(now - 7 * DAY)).exists());
        assertFalse(new File(logDir, logName(now - 8 * DAY)).exists());
        assertFalse(new File(logDir, "LogcatLog20000101123.txt").exists());
        assertTrue(new File(logDir, "sub").isDirectory());
    }

    @Test
    public void deleteOldLogsWithoutALogFolderDoesNothing() {
        FileUtil.deleteDir(Constant.logDir);

        LogUtil.deleteOldLogs();

        // With no folder, deleteOldLogs must neither fail nor create the folder.
        assertFalse(logDir.exists());
    }
}
