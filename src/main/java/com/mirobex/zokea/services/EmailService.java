/*
 * Builds alert and address-validation emails and delivers them over SMTP, logging in with raw AUTH
 * LOGIN commands before sending. Both public methods are marked to run off the UI thread and share
 * send, which builds a new session and connection for each message and closes the connection
 * afterwards. sendAlerta only logs a failure. sendCodigoEmail reports the outcome through
 * callbacks that callbackOnUi delivers on the UI thread.
 */
package com.mirobex.zokea.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mirobex.zokea.R;
import com.mirobex.zokea.utils.Constantes;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.sun.mail.smtp.SMTPTransport;

/**
 * Sends the alert and validation emails from the app's mail account over SMTP.
 */
@EBean(scope = EBean.Scope.Singleton)
public class EmailService {

    private static final String TAG = "EmailService";

    static final String SMTP_HOST = "smtp.company.example";
    static final int SMTP_PORT = 587;
    static final String FROM_ADDRESS = "zokea@company.example";

    /**
     * Product alert: name, picture, the alert text (HTML) and a link to buy it in the store.
     */
    @Background
    public void sendAlerta(Context context, String to, String mensaje, String nombreProducto, String nombreCorto,
                           String imagenUrl, String url, String tienda) {
        // The product name, store name, link and button label are HTML-escaped before they go into
        // the markup. The picture is added only when its URL is non-empty, drawn 200 pixels wide.
        StringBuilder html = new StringBuilder();
        html.append("<h3>").append(TextUtils.htmlEncode(nombreProducto)).append("</h3>");
        if (!TextUtils.isEmpty(imagenUrl)) {
            html.append("<img src=\"").append(TextUtils.htmlEncode(imagenUrl)).append("\" width=\"200\"/><br>");
        }
        html.append("<p>").append(mensaje).append("</p>");
        html.append("<p><a href=\"").append(TextUtils.htmlEncode(url)).append("\">")
                .append(TextUtils.htmlEncode(context.getString(R.string.notificaciones_comprar)))
                .append(" - ").append(TextUtils.htmlEncode(tienda)).append("</a></p>");
        // A MessagingException is only logged, so the caller gets nothing back when an alert fails
        // to send.
        try {
            // The subject is the app name, a colon and the product's short name.
            send(to, context.getString(R.string.app_name) + ": " + nombreCorto, html.toString(), "html");
        } catch (MessagingException e) {
            Log.e(TAG, "Error enviando alerta a " + to, e);
        }
    }

    /**
     * Email with the 4-digit code that validates the alert address. onSent gets the code, onError
     * the exception, both on the UI thread.
     */
    @Background
    public void sendCodigoEmail(Context context, String to, String codigo,
                                UtilsService.Callback onSent, UtilsService.Callback onError) {
        try {
            // The code is passed as a format argument of the localized body text; the subject
            // comes straight from resources.
            send(to, context.getString(R.string.email_codigo_asunto), context.getString(R.string.email_codigo_texto, codigo), "plain");
            // Reached only when send returned without throwing, so onSent means the server took
            // the message.
            callbackOnUi(onSent, codigo);
        } catch (MessagingException e) {
            Log.e(TAG, "Error enviando código a " + to, e);
            // The exception itself is passed on, so onError can inspect the cause.
            callbackOnUi(onError, e);
        }
    }

    @UiThread
    void callbackOnUi(UtilsService.Callback callback, Object param) {
        // Either callback may be null, and then nothing is called.
        if (callback != null) {
            callback.callback(param);
        }
    }

    /**
     * Constantes holds the account and password already in Base64, which is what AUTH LOGIN sends,
     * so the login is spoken here as they stand.
     */
    void send(String to, String subject, String body, String subtype) throws MessagingException {
        // Timeouts in Constantes are in seconds and become the millisecond strings JavaMail reads;
        // for example, 30 becomes "30000".
        Properties props = new Properties();
        props.put("mail.smtp.host", SMTP_HOST);
        props.put("mail.smtp.port", String.valueOf(SMTP_PORT));
        // With STARTTLS enabled, connect upgrades the link when the server offers it, before the
        // login commands below are sent.
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.connectiontimeout", String.valueOf(TimeUnit.SECONDS.toMillis(Constantes.HTTP_CONNECT_TIMEOUT)));
        props.put("mail.smtp.timeout", String.valueOf(TimeUnit.SECONDS.toMillis(Constantes.HTTP_READ_TIMEOUT)));
        props.put("mail.smtp.writetimeout", String.valueOf(TimeUnit.SECONDS.toMillis(Constantes.HTTP_WRITE_TIMEOUT)));
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(FROM_ADDRESS));
        // InternetAddress.parse accepts a comma-separated list, so to may hold several addresses.
        // A malformed address throws AddressException, which is a MessagingException.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, Constantes.UTF8_CHARSET);
        // The subtype chooses text/html or text/plain. The subject and body both use the charset
        // named in Constantes.UTF8_CHARSET.
        message.setText(body, Constantes.UTF8_CHARSET, subtype);
        message.setSentDate(new Date());

        SMTPTransport transport = (SMTPTransport) session.getTransport("smtp");
        try {
            // connect() gets no user or password, so JavaMail does not log in by itself. Each
            // issueCommand throws unless the server returns the given code: 334 asks for the next
            // item and 235 confirms the login.
            transport.connect();
            transport.issueCommand("AUTH LOGIN", 334);
            transport.issueCommand(Constantes.EMAIL_ACCOUNT, 334);
            transport.issueCommand(Constantes.EMAIL_PASSWORD, 235);
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            // The close is guarded because a failed connect leaves nothing open to close.
            if (transport.isConnected()) {
                transport.close();
            }
        }
    }
}
