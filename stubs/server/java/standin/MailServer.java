// Stand-in for the mail server that the app's email alerts and validation codes are sent through
// (smtp.company.example:587, mapped to 127.0.0.1 by stubs/hosts): GreenMail's SMTP server.
package standin;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Listens on 127.0.0.1:587 and accepts any login (authentication checks are off, so the app's
 * AUTH LOGIN is taken as it is sent). Every message delivered is kept, as its raw bytes, for
 * receivedMessages() and written to target/mail/ as an .eml file.
 * <p>
 * Robolectric loads this class once per sandbox, but the port can be bound only once per JVM, so
 * the server and the list of received messages are registered JVM-wide in the system properties
 * (under a JDK list type, which every sandbox shares).
 */
public final class MailServer {

    private static final String RECEIVED = "standin.mail.received";
    private static final File MAIL_DIR = new File("target/mail");

    private MailServer() {
    }

    public static void start() {
        Properties registry = System.getProperties();
        synchronized (registry) {
            if (registry.get(RECEIVED) != null) {
                return;
            }
            List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
            GreenMail greenMail = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                    .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
            UserManager users = greenMail.getUserManager();
            MessageDeliveryHandler mailbox = users.getMessageDeliveryHandler();
            users.setMessageDeliveryHandler((message, to) -> {
                keep(received, message.getMessage(), to.getEmail());
                return mailbox.handle(message, to);
            });
            greenMail.start();
            registry.put(RECEIVED, received);
        }
    }

    /**
     * The messages received so far in this JVM, oldest first, read with the app's own mail library
     * (javax.mail), whose content handlers are the ones on the class path for reading bodies.
     */
    @SuppressWarnings("unchecked")
    public static List<javax.mail.internet.MimeMessage> receivedMessages() {
        List<byte[]> received = (List<byte[]>) System.getProperties().get(RECEIVED);
        List<javax.mail.internet.MimeMessage> messages = new ArrayList<>();
        if (received == null) {
            return messages;
        }
        javax.mail.Session session = javax.mail.Session.getInstance(new Properties());
        synchronized (received) {
            for (byte[] raw : received) {
                try {
                    messages.add(new javax.mail.internet.MimeMessage(session, new ByteArrayInputStream(raw)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return messages;
    }

    private static void keep(List<byte[]> received, MimeMessage message, String to) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try {
            message.writeTo(raw);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        received.add(raw.toByteArray());
        MAIL_DIR.mkdirs();
        File file = new File(MAIL_DIR, received.size() + "-" + to.replaceAll("[^A-Za-z0-9@._-]", "_") + ".eml");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(raw.toByteArray());
        } catch (IOException e) {
            System.err.println("MailServer: could not write " + file + ": " + e);
        }
        System.out.println("MailServer: message to " + to + " kept in " + file.getPath());
    }
}
